package app.music.classic;

import android.view.View;

/** One blink step of Audio66846's current-time label while playback is paused. */
final class MetadataCallback266846 implements Runnable {
	final Audio66846 activity;

	MetadataCallback266846(Audio66846 audio) {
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
