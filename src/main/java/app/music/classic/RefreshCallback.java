package app.music.classic;

import android.view.View;

/**
 * Blink step for Audio66841's time blinker: each run shows or hides the current-time label and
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
		if (this.activity.blinkVisible) {
			this.activity.timeCurrentView.setVisibility(View.VISIBLE);
		} else {
			this.activity.timeCurrentView.setVisibility(View.INVISIBLE);
		}
		this.activity.blinkVisible = !this.activity.blinkVisible;
	}
}
