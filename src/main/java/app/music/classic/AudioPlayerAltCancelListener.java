/*
 * Clears the activity's trackInfoShowing flag when the dialog it is attached to is cancelled, for
 * example with the back key.
 */
package app.music.classic;

import android.content.DialogInterface;

final class AudioPlayerAltCancelListener implements DialogInterface.OnCancelListener {
	final Audio66821 activity;

	AudioPlayerAltCancelListener(Audio66821 audio) {
		this.activity = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		this.activity.trackInfoShowing = false;
	}
}
