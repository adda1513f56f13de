/*
 * run() reads trackInfoScrollY when it runs, not at construction, so the latest saved offset is
 * the one applied.
 */
package app.music.classic;

import android.widget.ScrollView;

/** Scrolls Audio66934's track-info text back to trackInfoScrollY. */
final class ScrollRestorer implements Runnable {
	final Audio66934 activity;
	final ScrollView scroller;

	ScrollRestorer(Audio66934 audio, ScrollView scrollView) {
		this.activity = audio;
		this.scroller = scrollView;
	}

	@Override
	public final void run() {
		// x stays 0; only the vertical offset is restored.
		this.scroller.scrollTo(0, this.activity.trackInfoScrollY);
	}
}
