package app.music.classic;

import android.widget.Toast;

/** Removes Audio66828's progress dialog and says that no track info can be had. */
final class NoItemPoster implements Runnable {
	final Audio66828 activity;

	NoItemPoster(Audio66828 audio) {
		this.activity = audio;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
