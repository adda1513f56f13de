/*
 * When the dialog is cancelled, this interrupts the running info task, drops it and the pending
 * item, and removes dialog 3.
 */
package app.music.classic;

import android.content.DialogInterface;

final class AudioPlayerAltCancelTaskListener implements DialogInterface.OnCancelListener {
	final Audio66821 activity;

	AudioPlayerAltCancelTaskListener(Audio66821 audio) {
		this.activity = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// With no running task, nothing is cleared.
		if (this.activity.infoTask != null) {
			this.activity.infoTask.cancel(true);
			this.activity.infoTask = null;
			this.activity.pendingItem = null;
			this.activity.removeDialog(3);
		}
	}
}
