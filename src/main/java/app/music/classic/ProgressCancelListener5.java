/*
 * On cancel of Audio66978's progress dialog, metadataLoadTask is cancelled and cleared together
 * with pendingItem, and dialog 3 is removed.
 */
package app.music.classic;

import android.content.DialogInterface;

/** Cancelling Audio66978's "getting track info" dialog stops the lookup. */
final class ProgressCancelListener5 implements DialogInterface.OnCancelListener {
    final Audio66978 activity;

    ProgressCancelListener5(Audio66978 audio) {
        this.activity = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // If no lookup is in flight, nothing changes, so a second cancel does nothing.
        if (this.activity.metadataLoadTask != null) {
            this.activity.metadataLoadTask.cancel(true);
            this.activity.metadataLoadTask = null;
            this.activity.pendingItem = null;
            this.activity.removeDialog(3);
        }
    }
}
