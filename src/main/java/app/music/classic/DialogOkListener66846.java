/*
 * Only resets Audio66846's showingTrackInfo flag; pressing an AlertDialog button also dismisses
 * the dialog without further code.
 */
package app.music.classic;

import android.content.DialogInterface;

/** OK on Audio66846's track-info dialog. */
final class DialogOkListener66846 implements DialogInterface.OnClickListener {
	final Audio66846 activity;

	DialogOkListener66846(Audio66846 audio) {
		this.activity = audio;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.showingTrackInfo = false;
	}
}
