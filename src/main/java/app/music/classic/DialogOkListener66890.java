package app.music.classic;

import android.content.DialogInterface;

/** OK on Audio66890's track-info dialog: the dialog is no longer shown. */
final class DialogOkListener66890 implements DialogInterface.OnClickListener {
    final Audio66890 activity;

    DialogOkListener66890(Audio66890 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
