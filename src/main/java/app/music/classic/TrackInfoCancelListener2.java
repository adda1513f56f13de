/*
 * Holds the Audio66828 it was built with and, on cancel, writes that one field; the listener does
 * not dismiss or remove the dialog.
 */
package app.music.classic;

import android.content.DialogInterface;

/** Cancelling Audio66828's track info dialog clears showingTrackInfo. */
final class TrackInfoCancelListener2 implements DialogInterface.OnCancelListener {
	final Audio66828 activity;

	TrackInfoCancelListener2(Audio66828 audio) {
		this.activity = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Only the flag changes; the dialog's own state is left to Android.
		this.activity.showingTrackInfo = false;
	}
}
