/*
 * Removes dialog 3 and shows a long toast with the string that says track info could not be
 * fetched.
 */
package app.music.classic;

import android.widget.Toast;

final class AudioPlayerTrackInfoErrorToast implements Runnable {
	final Audio113917 activity;

	AudioPlayerTrackInfoErrorToast(Audio113917 audio) {
		this.activity = audio;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
