package app.receiver;

/**
 * Told by a ReceiverRegistrar when the state it watches changes.
 */
public interface StateListener {
  /**
   * The new state arrives as a plain Object, which receivers cast themselves.
   */
  void onStateChanged(Object prop);
}
