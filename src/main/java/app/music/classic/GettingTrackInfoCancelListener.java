/*
 * Cancel listener for Audio66934's dialog 3 that stops the running track-info task and clears the
 * screen's lookup state.
 */
package app.music.classic;

import android.content.DialogInterface;

/** Cancelling Audio66934's "getting track info" dialog stops the lookup. */
final class GettingTrackInfoCancelListener implements DialogInterface.OnCancelListener {
	final Audio66934 activity;

	GettingTrackInfoCancelListener(Audio66934 audio) {
		this.activity = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// With no task set, a cancel changes nothing and dialog 3 is not removed here.
		if (this.activity.pendingTask != null) {
			this.activity.pendingTask.cancel(true);
			this.activity.pendingTask = null;
			this.activity.pendingItem = null;
			this.activity.removeDialog(3);
		}
	}
}
