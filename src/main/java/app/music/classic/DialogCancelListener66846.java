/*
 * Only resets Audio66846's showingTrackInfo flag; the cancel itself dismisses the dialog, and
 * nothing else changes here.
 */
package app.music.classic;

import android.content.DialogInterface;

/** Cancel (back) on Audio66846's track-info dialog. */
final class DialogCancelListener66846 implements DialogInterface.OnCancelListener {
	final Audio66846 activity;

	DialogCancelListener66846(Audio66846 audio) {
		this.activity = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		this.activity.showingTrackInfo = false;
	}
}
