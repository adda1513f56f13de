/*
 * On cancel, cancels Audio66828's metadataTask, nulls it and pendingTrackItem, and removes dialog
 * 3.
 */
package app.music.classic;

import android.content.DialogInterface;

/** Cancelling Audio66828's "getting track info" dialog cancels the running fetch. */
final class TrackProgressCancelListener implements DialogInterface.OnCancelListener {
	final Audio66828 activity;

	TrackProgressCancelListener(Audio66828 audio) {
		this.activity = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// No running task means nothing to undo: the dialog is not removed either.
		if (this.activity.metadataTask != null) {
			this.activity.metadataTask.cancel(true);
			this.activity.metadataTask = null;
			this.activity.pendingTrackItem = null;
			this.activity.removeDialog(3);
		}
	}
}
