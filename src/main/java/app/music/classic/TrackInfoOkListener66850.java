/*
 * Any button click on the dialog sets the held Audio66850's showingTrackInfo to false; the which
 * argument is never read.
 */
package app.music.classic;

import android.content.DialogInterface;

/** OK on Audio66850's track-info dialog. */
final class TrackInfoOkListener66850 implements DialogInterface.OnClickListener {
	final Audio66850 activity;

	TrackInfoOkListener66850(Audio66850 audio) {
		this.activity = audio;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.showingTrackInfo = false;
	}
}
