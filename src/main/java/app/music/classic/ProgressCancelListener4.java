/*
 * A cancel on Audio66964's progress dialog cancels loadTask, nulls it and pendingItem, and removes
 * dialog 3; the check on loadTask skips everything when no lookup runs.
 */
package app.music.classic;

import android.content.DialogInterface;

/** Cancelling Audio66964's "getting track info" dialog cancels the running lookup. */
final class ProgressCancelListener4 implements DialogInterface.OnCancelListener {
    final Audio66964 activity;

    ProgressCancelListener4(Audio66964 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (activity.loadTask != null) {
            activity.loadTask.cancel(true);
            activity.loadTask = null;
            activity.pendingItem = null;
            activity.removeDialog(3);
        }
    }
}
