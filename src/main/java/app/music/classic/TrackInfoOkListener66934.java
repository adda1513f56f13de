/*
 * Any button click on the dialog sets the held Audio66934's showingTrackInfo to false; the which
 * argument is never read.
 */
package app.music.classic;

import android.content.DialogInterface;

/** OK on Audio66934's track-info dialog. */
final class TrackInfoOkListener66934 implements DialogInterface.OnClickListener {
	final Audio66934 activity;

	TrackInfoOkListener66934(Audio66934 audio) {
		this.activity = audio;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.showingTrackInfo = false;
	}
}
