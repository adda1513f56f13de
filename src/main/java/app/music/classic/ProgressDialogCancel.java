/*
 * Cancelling Audio66931's dialog 3 cancels metadataTask, then clears it and pendingItem and
 * removes the dialog.
 */
package app.music.classic;

import android.content.DialogInterface;

/** Cancelling Audio66931's "getting track info" dialog stops the lookup. */
final class ProgressDialogCancel implements DialogInterface.OnCancelListener {
	final Audio66931 activity;

	ProgressDialogCancel(Audio66931 audio) {
		this.activity = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// With no task running, nothing happens.
		if (this.activity.metadataTask != null) {
			this.activity.metadataTask.cancel(true);
			this.activity.metadataTask = null;
			this.activity.pendingItem = null;
			this.activity.removeDialog(3);
		}
	}
}
