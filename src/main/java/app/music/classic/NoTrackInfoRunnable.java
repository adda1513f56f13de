package app.music.classic;

import android.widget.Toast;

/** No item to show info for: Audio66934 drops the progress dialog and says so. */
final class NoTrackInfoRunnable implements Runnable {
	final Audio66934 activity;

	NoTrackInfoRunnable(Audio66934 audio) {
		this.activity = audio;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
