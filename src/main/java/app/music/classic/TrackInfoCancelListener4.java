package app.music.classic;

import android.content.DialogInterface;

/** Cancelling Audio66964's track info dialog marks track info as no longer shown. */
final class TrackInfoCancelListener4 implements DialogInterface.OnCancelListener {
    final Audio66964 activity;

    TrackInfoCancelListener4(Audio66964 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
