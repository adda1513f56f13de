package app.music.classic;

import android.content.DialogInterface;

/**
 * Any button clears showingTrackInfo; the which argument is ignored.
 */
final class AudioPlayerClickListener implements DialogInterface.OnClickListener {
	final Audio113917 activity;

	AudioPlayerClickListener(Audio113917 audio) {
		this.activity = audio;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.showingTrackInfo = false;
	}
}
