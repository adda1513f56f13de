/*
 * Each run applies the activity's blinkVisible flag to the current-time view and then flips it, so
 * repeated runs alternate between visible and invisible.
 */
package app.music.classic;

import android.view.View;

final class AudioPlayerAltBlinkRunnable implements Runnable {
	final Audio66821 activity;

	AudioPlayerAltBlinkRunnable(Audio66821 audio) {
		this.activity = audio;
	}

	@Override
	public final void run() {
		// With no view yet, the run returns before flipping the flag.
		if (this.activity.currentTimeView == null) {
			return;
		}
		if (this.activity.blinkVisible) {
			this.activity.currentTimeView.setVisibility(View.VISIBLE);
		} else {
			this.activity.currentTimeView.setVisibility(View.INVISIBLE);
		}
		this.activity.blinkVisible = !this.activity.blinkVisible;
	}
}
