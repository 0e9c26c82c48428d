package app.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Set;

import common.ContextHelper;
import common.TaggedLogger;

/**
 * Abstract base implementation of a BroadcastReceiver registrar that keeps a single receiver
 * registered while it is enabled or has listeners.
 */
public abstract class ReceiverRegistrar {
  protected final TaggedLogger logger;
  /**
   * A raw set. notifyListeners casts each element to StateListener, so any other type fails with
   * ClassCastException only when listeners are notified.
   */
  protected final Set listeners = new HashSet<>();

  @Nullable
  private ReceiverProxy receiver = null;

  private final Context context;
  private final IntentFilter filter;

  /**
   * This is the alleged "will" register flag. Has no bearing on actual state until the first pass
   * through updateRegistration().
   */
  private volatile boolean enabled = false;

  protected ReceiverRegistrar(TaggedLogger logger, IntentFilter filter, Context context) {
    this.logger = logger;
    this.filter = filter;
    this.context = ContextHelper.getApplicationContext(context);
  }

  /**
   * Registers/Unregisters our ReceiverProxy when appropriate.
   */
  private void updateRegistration() {
    // This covers the first time a listener is added and when the receiver has been unregistered.
    if ((enabled || !listeners.isEmpty()) && receiver == null) {
      // A null receiver field is the only record of being unregistered, so a new proxy is made
      // each time.
      receiver = new ReceiverProxy(this);
      context.registerReceiver(receiver, filter);
    }

    // Notice the logical switch here. This means that the unregistering behaviour
    // will only occur once update registration is called after no listeners are
    // present & the enabled flag has been set to false.
    if (!enabled && listeners.isEmpty() && receiver != null) {
      context.unregisterReceiver(receiver);
      // Cleared so that the next enable creates and registers a fresh proxy.
      receiver = null;
    }
  }

  /**
   * Called by the proxy for each broadcast that matches the filter.
   */
  protected abstract void onReceive(Context context, Intent intent);

  /**
   * updateRegistration is not synchronized itself, so it is always entered from synchronized
   * methods like this one.
   */
  public final synchronized void setEnabled(boolean enabled) {
    this.enabled = enabled;
    updateRegistration();
  }

  public final synchronized boolean isRegistered() {
    return receiver != null;
  }

  public final synchronized void notifyListeners(Object prop) {
    // Iterates a copy, so a listener may add or remove listeners from its callback without a
    // ConcurrentModificationException.
    for (Object listener : new HashSet<>(listeners)) {
      ((StateListener) listener).onStateChanged(prop);
    }
  }
}
