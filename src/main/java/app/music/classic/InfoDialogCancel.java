/*
 * Cancel listener that clears Audio66931's showingTrackInfo, the flag ItemInfoPoster sets when it
 * shows dialog 2; nothing else changes.
 */
package app.music.classic;

import android.content.DialogInterface;

/** Back on Audio66931's track-info dialog. */
final class InfoDialogCancel implements DialogInterface.OnCancelListener {
	final Audio66931 activity;

	InfoDialogCancel(Audio66931 audio) {
		this.activity = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		this.activity.showingTrackInfo = false;
	}
}
