package app.music.classic;

import android.view.View;

/**
 * Blink step for Audio66841's playback ticker: each run shows or hides the current-time label and
 * flips the phase flag.
 */
final class RefreshCallback implements Runnable {
	final Audio66841 activity;

	RefreshCallback(Audio66841 audio) {
		this.activity = audio;
	}

	@Override
	public final void run() {
		if (this.activity.timeCurrentView == null) {
			return;
		}
		if (this.activity.legacyFlag) {
			this.activity.timeCurrentView.setVisibility(View.VISIBLE);
		} else {
			this.activity.timeCurrentView.setVisibility(View.INVISIBLE);
		}
		this.activity.legacyFlag = !this.activity.legacyFlag;
	}
}
