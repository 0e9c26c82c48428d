package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A BroadcastReceiver that forwards its onReceive callback to the owning ReceiverRegistrar.
 */
final class ReceiverProxy extends BroadcastReceiver {
  /**
   * Every broadcast goes to the owner. The proxy keeps no state of its own, so a new one can be
   * made for each registration.
   */
  final ReceiverRegistrar owner;

  ReceiverProxy(ReceiverRegistrar owner) {
    this.owner = owner;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    owner.onReceive(context, intent);
  }
}
