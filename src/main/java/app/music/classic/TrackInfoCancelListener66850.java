/*
 * On cancel, sets the held Audio66850's showingTrackInfo to false and touches nothing else; the
 * dialog itself is not dismissed or removed here.
 */
package app.music.classic;

import android.content.DialogInterface;

/** Cancel (back) on Audio66850's track-info dialog. */
final class TrackInfoCancelListener66850 implements DialogInterface.OnCancelListener {
	final Audio66850 activity;

	TrackInfoCancelListener66850(Audio66850 audio) {
		this.activity = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		this.activity.showingTrackInfo = false;
	}
}
