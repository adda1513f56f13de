package app.music.classic;

import android.view.View;

/** One blink step of Audio66954's current-time label while playback is paused. */
final class TickerCallback66954 implements Runnable {
	final Audio66954 activity;

	TickerCallback66954(Audio66954 audio) {
		this.activity = audio;
	}

	@Override
	public final void run() {
		if (this.activity.timeCurrentView != null) {
			this.activity.timeCurrentView.setVisibility(this.activity.blinkVisible ? View.VISIBLE : View.INVISIBLE);
			this.activity.blinkVisible = !this.activity.blinkVisible;
		}
	}
}
