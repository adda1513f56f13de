/*
 * Cancel on dialog 3 clears Audio66846's whole lookup state at once: the task is cancelled, the
 * task and pending item are dropped, and the dialog is removed.
 */
package app.music.classic;

import android.content.DialogInterface;

/** Cancelling Audio66846's "getting track info" dialog stops the lookup. */
final class ProgressCancelListener266846 implements DialogInterface.OnCancelListener {
	final Audio66846 activity;

	ProgressCancelListener266846(Audio66846 audio) {
		this.activity = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// With no task running, nothing changes, so a repeated cancel does nothing.
		if (this.activity.metadataTask != null) {
			this.activity.metadataTask.cancel(true);
			this.activity.metadataTask = null;
			this.activity.pendingItem = null;
			this.activity.removeDialog(3);
		}
	}
}
