package app.music.classic;

import android.content.DialogInterface;

/** Back on Audio66890's track-info dialog: the dialog is no longer shown. */
final class DialogCancelListener66890 implements DialogInterface.OnCancelListener {
    final Audio66890 activity;

    DialogCancelListener66890(Audio66890 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
