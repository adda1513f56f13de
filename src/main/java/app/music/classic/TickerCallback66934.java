package app.music.classic;

import android.view.View;

/** One blink step of Audio66934's current-time label while playback is paused. */
final class TickerCallback66934 implements Runnable {
	final Audio66934 activity;

	TickerCallback66934(Audio66934 audio) {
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
