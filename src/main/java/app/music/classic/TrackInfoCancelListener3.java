package app.music.classic;

import android.content.DialogInterface;

/** Back on Audio66847's track-info dialog: the dialog is no longer shown. */
final class TrackInfoCancelListener3 implements DialogInterface.OnCancelListener {
    final Audio66847 activity;

    TrackInfoCancelListener3(Audio66847 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
