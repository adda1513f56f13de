package app.music.classic;

import android.content.DialogInterface;

/** Back on Audio66822's track-info dialog: the dialog is no longer shown. */
final class TrackInfoCancelListener66822 implements DialogInterface.OnCancelListener
{
    final Audio66822 activity;

    TrackInfoCancelListener66822(Audio66822 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        activity.showingTrackInfo = false;
    }
}
