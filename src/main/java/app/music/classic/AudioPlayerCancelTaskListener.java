/*
 * When the dialog is cancelled, this interrupts the running info task, drops it and the pending
 * item, and removes dialog 3; with no task, it does nothing.
 */
package app.music.classic;

import android.content.DialogInterface;

final class AudioPlayerCancelTaskListener implements DialogInterface.OnCancelListener {
	final Audio113917 activity;

	AudioPlayerCancelTaskListener(Audio113917 audio) {
		this.activity = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (this.activity.infoTaskRunning != null) {
			this.activity.infoTaskRunning.cancel(true);
			this.activity.infoTaskRunning = null;
			this.activity.pendingItem = null;
			this.activity.removeDialog(3);
		}
	}
}
