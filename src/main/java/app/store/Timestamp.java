/*
 * Immutable wrapper around a single millisecond count.
 */
package app.store;

public final class Timestamp{
    final long millis;
    Timestamp(long millis) {
       this.millis = millis;
    }

}
