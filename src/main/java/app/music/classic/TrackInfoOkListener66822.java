package app.music.classic;

import android.content.DialogInterface;

/** OK on Audio66822's track-info dialog: the dialog is no longer shown. */
final class TrackInfoOkListener66822 implements DialogInterface.OnClickListener
{
    final Audio66822 activity;

    TrackInfoOkListener66822(Audio66822 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.showingTrackInfo = false;
    }
}
