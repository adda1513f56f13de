/*
 * Any button press on the dialog clears the activity's trackInfoShowing flag; which button was
 * pressed does not matter.
 */
package app.music.classic;

import android.content.DialogInterface;

final class AudioPlayerAltClickListener implements DialogInterface.OnClickListener {
	final Audio66821 activity;

	AudioPlayerAltClickListener(Audio66821 audio) {
		this.activity = audio;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.trackInfoShowing = false;
	}
}
