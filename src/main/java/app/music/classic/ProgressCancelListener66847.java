/*
 * A cancel on Audio66847's progress dialog cancels pendingTask, nulls it and pendingItem, and
 * removes dialog 3.
 */
package app.music.classic;

import android.content.DialogInterface;

/** Cancelling Audio66847's "getting track info" dialog cancels the running lookup. */
final class ProgressCancelListener66847 implements DialogInterface.OnCancelListener {
    final Audio66847 activity;

    ProgressCancelListener66847(Audio66847 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The null check makes a cancel with no task running, or a repeated cancel, do nothing.
        if (activity.pendingTask != null) {
            activity.pendingTask.cancel(true);
            activity.pendingTask = null;
            activity.pendingItem = null;
            activity.removeDialog(3);
        }
    }
}
