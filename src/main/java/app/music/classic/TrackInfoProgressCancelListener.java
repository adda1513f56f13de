/*
 * On cancel, stops the fetch held in metadataTask, resets the activity's task and item through its
 * static helpers, and removes dialog 3.
 */
package app.music.classic;

import android.content.DialogInterface;

/** Back on Audio66822's "getting track info" dialog cancels the running fetch. */
final class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener
{
    final Audio66822 activity;

    TrackInfoProgressCancelListener(Audio66822 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // With no task running, a cancel changes nothing, and the dialog is not removed here.
        if (activity.metadataTask != null)
        {
            activity.metadataTask.cancel(true);
            Audio66822.clearMetadataTask(activity);
            Audio66822.clearTrackInfoItem(activity);
            // Removed rather than dismissed, so the next showDialog(3) builds a fresh dialog.
            activity.removeDialog(3);
        }
    }
}
