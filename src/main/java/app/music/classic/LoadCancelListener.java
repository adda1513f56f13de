/*
 * Cancel listener that, only while Audio66850's loadTask is set, cancels it with interruption
 * allowed, then clears the task and pending item and removes dialog 3.
 */
package app.music.classic;

import android.content.DialogInterface;

/** Cancelling Audio66850's "getting track info" dialog stops the lookup. */
final class LoadCancelListener implements DialogInterface.OnCancelListener {
	final Audio66850 activity;

	LoadCancelListener(Audio66850 audio) {
		this.activity = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (this.activity.loadTask != null) {
			this.activity.loadTask.cancel(true);
			this.activity.loadTask = null;
			this.activity.pendingItem = null;
			this.activity.removeDialog(3);
		}
	}
}
