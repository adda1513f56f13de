package app.music.classic;

import android.content.DialogInterface;

/** The OK button of Audio66964's track info dialog marks track info as no longer shown. */
final class TrackInfoOkListener4 implements DialogInterface.OnClickListener {
    final Audio66964 activity;

    TrackInfoOkListener4(Audio66964 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
