package app.music.classic;

import android.content.DialogInterface;

/** OK on Audio66957's track-info dialog: the dialog is no longer shown. */
final class TrackInfoOkListener66957 implements DialogInterface.OnClickListener {
    final Audio66957 activity;

    TrackInfoOkListener66957(Audio66957 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
