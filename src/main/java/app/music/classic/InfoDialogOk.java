/*
 * Click listener that, whichever button is pressed, only clears Audio66931's showingTrackInfo,
 * matching InfoDialogCancel's effect on a cancel.
 */
package app.music.classic;

import android.content.DialogInterface;

/** OK on Audio66931's track-info dialog. */
final class InfoDialogOk implements DialogInterface.OnClickListener {
	final Audio66931 activity;

	InfoDialogOk(Audio66931 audio) {
		this.activity = audio;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.showingTrackInfo = false;
	}
}
