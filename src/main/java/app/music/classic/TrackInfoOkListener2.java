package app.music.classic;

import android.content.DialogInterface;

/** OK on Audio66828's track info dialog clears showingTrackInfo. */
final class TrackInfoOkListener2 implements DialogInterface.OnClickListener {
	final Audio66828 activity;

	TrackInfoOkListener2(Audio66828 audio) {
		this.activity = audio;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.showingTrackInfo = false;
	}
}
