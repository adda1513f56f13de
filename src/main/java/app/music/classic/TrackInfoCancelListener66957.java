package app.music.classic;

import android.content.DialogInterface;

/** Cancelling Audio66957's track-info dialog: the dialog is no longer shown. */
final class TrackInfoCancelListener66957 implements DialogInterface.OnCancelListener {
    final Audio66957 activity;

    TrackInfoCancelListener66957(Audio66957 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
