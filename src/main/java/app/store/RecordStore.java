/*
 * Defines a base store whose operations do nothing. Lookup returns the shared empty record,
 * currentTime returns the minimum-time timestamp, and the other methods have empty bodies.
 */
package app.store;

/**
 * Base store whose operations do nothing. Subclasses must be constructed
 * with the shared empty record.
 */
public class RecordStore {

    static final Record EMPTY_RECORD = new Record("", Long.MIN_VALUE);
    static final Timestamp NO_TIME = new Timestamp(Long.MIN_VALUE);

    protected RecordStore(Record emptyRecord) {
        // The check compares references, so only the EMPTY_RECORD instance passes; a separately
        // built record with equal fields throws AssertionError.
        if (emptyRecord != EMPTY_RECORD) {
            throw new AssertionError("nope");}
    }

    protected Record lookup(String key, long atTime) { return EMPTY_RECORD; }

    protected void put(String key, Record value) {}

    protected void advance(Timestamp toTime) {}

    protected Timestamp currentTime() { return NO_TIME; }

    protected void remove(String key) {}

    protected void replace(String key, Record replaceWith) {}

    protected void discard(String key) {}

    protected void insert(String key, Record record) {}

}
