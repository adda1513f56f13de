/*
 * Cancelling dialog 3 of Audio66954 cancels loadTask, then clears both loadTask and pendingItem,
 * so the screen holds no lookup afterwards.
 */
package app.music.classic;

import android.content.DialogInterface;

/** Cancelling Audio66954's "getting track info" dialog cancels the running fetch. */
final class ProgressCancelListener3 implements DialogInterface.OnCancelListener {
	final Audio66954 activity;

	ProgressCancelListener3(Audio66954 audio) {
		this.activity = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (this.activity.loadTask != null) {
			this.activity.loadTask.cancel(true);
			this.activity.loadTask = null;
			this.activity.pendingItem = null;
			// removeDialog drops the managed dialog, so the next showDialog(3) builds a new one.
			this.activity.removeDialog(3);
		}
	}
}
