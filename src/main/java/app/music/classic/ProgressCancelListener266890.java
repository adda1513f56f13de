/*
 * When Audio66890's progress dialog is cancelled, the lookup is torn down: the task is cancelled,
 * the task and pending item are nulled, and dialog 3 is removed.
 */
package app.music.classic;

import android.content.DialogInterface;

/** Back on Audio66890's "getting track info" dialog: the lookup is cancelled. */
final class ProgressCancelListener266890 implements DialogInterface.OnCancelListener {
    final Audio66890 activity;

    ProgressCancelListener266890(Audio66890 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The null check makes a cancel with no lookup in flight, or a second cancel, do nothing.
        if (activity.metadataTask != null) {
            activity.metadataTask.cancel(true);
            activity.metadataTask = null;
            activity.pendingItem = null;
            activity.removeDialog(3);
        }
    }
}
