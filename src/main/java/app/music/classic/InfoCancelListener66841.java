/*
 * Cancel listener whose only effect is clearing Audio66841's showingTrackInfo flag; the dialog's
 * own dismissal is left to the platform's cancel handling.
 */
package app.music.classic;

import android.content.DialogInterface;

/** Cancelling Audio66841's track-info dialog clears showingTrackInfo. */
final class InfoCancelListener66841 implements DialogInterface.OnCancelListener {
	final Audio66841 activity;

	InfoCancelListener66841(Audio66841 audio) {
		this.activity = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		this.activity.showingTrackInfo = false;
	}
}
