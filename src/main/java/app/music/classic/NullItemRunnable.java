package app.music.classic;

import android.widget.Toast;

/** Removes Audio66841's dialog 3 and toasts that no track info can be had. */
final class NullItemRunnable implements Runnable {
	final Audio66841 activity;

	NullItemRunnable(Audio66841 audio) {
		this.activity = audio;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
