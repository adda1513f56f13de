package app.music.classic;

import android.widget.Toast;

/** No item to show info for: Audio66846 drops the progress dialog and says so. */
final class MetadataClearPost implements Runnable {
	final Audio66846 activity;

	MetadataClearPost(Audio66846 audio) {
		this.activity = audio;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
