/*
 * Only clears Audio66954's showingTrackInfo flag; an AlertDialog button also dismisses the dialog
 * by itself.
 */
package app.music.classic;

import android.content.DialogInterface;

/** OK on Audio66954's track-info dialog. */
final class DialogOkListener2 implements DialogInterface.OnClickListener {
	final Audio66954 activity;

	DialogOkListener2(Audio66954 audio) {
		this.activity = audio;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.showingTrackInfo = false;
	}
}
