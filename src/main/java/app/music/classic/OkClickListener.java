/*
 * Clears Audio66978's showingTrackInfo flag when OK is pressed, so the screen no longer counts the
 * track-info dialog as shown.
 */
package app.music.classic;

import android.content.DialogInterface;

/** OK on Audio66978's track-info dialog. */
final class OkClickListener implements DialogInterface.OnClickListener {
    final Audio66978 activity;

    OkClickListener(Audio66978 audio) {
        this.activity = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.showingTrackInfo = false;
    }
}
