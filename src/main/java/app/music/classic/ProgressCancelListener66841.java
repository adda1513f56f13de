/*
 * Cancelling Audio66841's dialog 3 cancels infoTask and clears infoTask and pendingItem, so no
 * lookup state remains afterwards.
 */
package app.music.classic;

import android.content.DialogInterface;

/** Cancelling Audio66841's "getting track info" dialog cancels the running fetch. */
final class ProgressCancelListener66841 implements DialogInterface.OnCancelListener {
	final Audio66841 activity;

	ProgressCancelListener66841(Audio66841 audio) {
		this.activity = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// With infoTask null, the cancel does nothing.
		if (this.activity.infoTask != null) {
			this.activity.infoTask.cancel(true);
			this.activity.infoTask = null;
			this.activity.pendingItem = null;
			this.activity.removeDialog(3);
		}
	}
}
