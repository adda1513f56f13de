/*
 * Restores the activity's saved vertical offset, trackInfoScrollY, on the given scroll view, with
 * x fixed at 0.
 */
package app.music.classic;

import android.widget.ScrollView;

final class AudioPlayerScrollRunnable implements Runnable {
	final Audio113917 activity;
	final ScrollView scroller;

	AudioPlayerScrollRunnable(Audio113917 audio, ScrollView scrollView) {
		this.activity = audio;
		this.scroller = scrollView;
	}

	@Override
	public final void run() {
		this.scroller.scrollTo(0, this.activity.trackInfoScrollY);
	}
}
