/*
 * Adapts a BroadcastReceiver to SyncListener: every intent received goes unchanged to the listener
 * given at construction, and the context is not used.
 */
package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands each sync broadcast on to its listener. */
public class SyncReceiver extends BroadcastReceiver {
    private final SyncListener listener;

    public SyncReceiver(SyncListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onSyncUpdate(intent);
    }
}
