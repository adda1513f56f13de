/*
 * Cancel listener that only clears Audio66978's showingTrackInfo, the flag IoErrorRunnable2 and
 * MetadataCallback5 set true when they show dialog 2.
 */
package app.music.classic;

import android.content.DialogInterface;

/** Cancelling Audio66978's track-info dialog clears showingTrackInfo. */
final class InfoCancelListener66978 implements DialogInterface.OnCancelListener {
    final Audio66978 activity;

    InfoCancelListener66978(Audio66978 audio) {
        this.activity = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.activity.showingTrackInfo = false;
    }
}
