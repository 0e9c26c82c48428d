package splitcore;

/**
 * Supplies a value on demand, e.g. the Context that split install parts are built from.
 */
public interface ContextSupplier {
    /**
     * Returns Object, so the caller casts it to the type it expects.
     */
    Object get();
}
