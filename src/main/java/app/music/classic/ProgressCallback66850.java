package app.music.classic;

import android.view.View;

/** One blink step of Audio66850's current-time label while playback is paused. */
final class ProgressCallback66850 implements Runnable {
	final Audio66850 activity;

	ProgressCallback66850(Audio66850 audio) {
		this.activity = audio;
	}

	@Override
	public final void run() {
		if (this.activity.currentTimeView != null) {
			this.activity.currentTimeView.setVisibility(this.activity.blinkVisible ? View.VISIBLE : View.INVISIBLE);
			this.activity.blinkVisible = !this.activity.blinkVisible;
		}
	}
}
