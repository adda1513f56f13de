package app.music.classic;

import android.content.DialogInterface;

final class AudioPlayerCancelTaskListener implements DialogInterface.OnCancelListener {
	final Audio113917 activity;

	AudioPlayerCancelTaskListener(Audio113917 audio) {
		this.activity = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Only acts while an info task exists; cancel(true) may interrupt its background work.
		if (this.activity.infoTaskRunning != null) {
			this.activity.infoTaskRunning.cancel(true);
			Audio113917.access$5300(this.activity);
			Audio113917.access$5000(this.activity);
			this.activity.removeDialog(3);
		}
	}
}
