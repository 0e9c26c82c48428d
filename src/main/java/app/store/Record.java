/*
 * Immutable pair of a string key and a long stamp.
 */
package app.store;

public final class Record{
    final String key;
    final long stamp;
    Record(String key, long stamp) {
        this.key = key;
        this.stamp = stamp;
    }

}
