package app.music.classic;

import android.content.DialogInterface;

/** OK on Audio66847's track-info dialog: the dialog is no longer shown. */
final class TrackInfoOkListener3 implements DialogInterface.OnClickListener {
    final Audio66847 activity;

    TrackInfoOkListener3(Audio66847 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
