/*
 * On cancel, sets the held Audio66934's showingTrackInfo to false and touches nothing else; the
 * dialog itself is not dismissed or removed here.
 */
package app.music.classic;

import android.content.DialogInterface;

/** Cancel (back) on Audio66934's track-info dialog. */
final class TrackInfoCancelListener66934 implements DialogInterface.OnCancelListener {
	final Audio66934 activity;

	TrackInfoCancelListener66934(Audio66934 audio) {
		this.activity = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		this.activity.showingTrackInfo = false;
	}
}
