/*
 * Callback that receives each sync broadcast intent from SyncReceiver.
 */
package app.feed.receiver;

import android.content.Intent;

public interface SyncListener {
    void onSyncUpdate(Intent intent);
}
