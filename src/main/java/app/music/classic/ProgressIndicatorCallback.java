package app.music.classic;

import android.view.View;

/**
 * Blink step for Audio66828's progress indicator: each run shows or hides the current-time label
 * and flips the phase flag.
 */
final class ProgressIndicatorCallback implements Runnable {
	final Audio66828 activity;

	ProgressIndicatorCallback(Audio66828 audio) {
		this.activity = audio;
	}

	@Override
	public final void run() {
		if (this.activity.timeCurrentView == null) {
			return;
		}
		if (this.activity.pendingPlay) {
			this.activity.timeCurrentView.setVisibility(View.VISIBLE);
		} else {
			this.activity.timeCurrentView.setVisibility(View.INVISIBLE);
		}
		this.activity.pendingPlay = !this.activity.pendingPlay;
	}
}
