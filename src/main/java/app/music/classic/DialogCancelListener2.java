/*
 * Only clears Audio66954's showingTrackInfo flag; cancelling already dismisses the dialog, and no
 * other state is touched.
 */
package app.music.classic;

import android.content.DialogInterface;

/** Cancel (back) on Audio66954's track-info dialog. */
final class DialogCancelListener2 implements DialogInterface.OnCancelListener {
	final Audio66954 activity;

	DialogCancelListener2(Audio66954 audio) {
		this.activity = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		this.activity.showingTrackInfo = false;
	}
}
