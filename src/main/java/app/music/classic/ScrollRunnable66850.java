/*
 * trackInfoScrollY is read when run() executes, not when constructed, so the newest saved offset
 * is used.
 */
package app.music.classic;

import android.widget.ScrollView;

/** Scrolls Audio66850's track-info text back to trackInfoScrollY. */
final class ScrollRunnable66850 implements Runnable {
	final Audio66850 activity;
	final ScrollView scroller;

	ScrollRunnable66850(Audio66850 audio, ScrollView scrollView) {
		this.activity = audio;
		this.scroller = scrollView;
	}

	@Override
	public final void run() {
		// x is pinned to 0; only vertical scroll is restored.
		this.scroller.scrollTo(0, this.activity.trackInfoScrollY);
	}
}
