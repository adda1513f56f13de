/*
 * On cancel of Audio66957's dialog 3, trackInfoTask is cancelled, and the field and pending item
 * are reset through Audio66957's static helpers rather than by direct assignment.
 */
package app.music.classic;

import android.content.DialogInterface;

/** Cancelling Audio66957's "getting track info" dialog cancels the running lookup. */
final class ProgressCancelListener66957 implements DialogInterface.OnCancelListener {
    final Audio66957 activity;

    ProgressCancelListener66957(Audio66957 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (activity.trackInfoTask != null) {
            // The task is cancelled through the field before the helpers run.
            activity.trackInfoTask.cancel(true);
            Audio66957.clearTrackInfoTask(activity);
            Audio66957.clearPendingItem(activity);
            activity.removeDialog(3);
        }
    }
}
