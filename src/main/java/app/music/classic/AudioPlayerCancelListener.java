/*
 * Holds the activity so the dialog's cancel callback can update its track-info state; nothing else
 * is changed.
 */
package app.music.classic;

import android.content.DialogInterface;

/**
 * Cancelling the dialog clears showingTrackInfo.
 */
final class AudioPlayerCancelListener implements DialogInterface.OnCancelListener {
	final Audio113917 activity;

	AudioPlayerCancelListener(Audio113917 audio) {
		this.activity = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		this.activity.showingTrackInfo = false;
	}
}
