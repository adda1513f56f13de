/*
 * Click listener that ignores which button was pressed and only clears Audio66841's
 * showingTrackInfo, as InfoCancelListener66841 does on cancel.
 */
package app.music.classic;

import android.content.DialogInterface;

/** OK on Audio66841's track-info dialog clears showingTrackInfo. */
final class InfoOkListener implements DialogInterface.OnClickListener {
	final Audio66841 activity;

	InfoOkListener(Audio66841 audio) {
		this.activity = audio;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.showingTrackInfo = false;
	}
}
