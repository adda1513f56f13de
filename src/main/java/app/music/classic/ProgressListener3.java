package app.music.classic;

import android.view.View;

/** One blink step of Audio66931's current-time label while playback is paused. */
final class ProgressListener3 implements Runnable {
	final Audio66931 activity;

	ProgressListener3(Audio66931 audio) {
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
