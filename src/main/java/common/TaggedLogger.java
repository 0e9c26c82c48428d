package common;

/**
 * Logger that writes under one fixed tag.
 */
public class TaggedLogger {

    private final String tag;

    /**
     * The tag is fixed when the logger is constructed.
     */
    public TaggedLogger(String tag) {
        this.tag = tag;
    }
}
