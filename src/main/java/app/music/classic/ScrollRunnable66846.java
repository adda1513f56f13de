/*
 * The offset is read from trackInfoScrollY when run() executes, so a value saved after
 * construction is still honoured.
 */
package app.music.classic;

import android.widget.ScrollView;

/** Scrolls Audio66846's track-info text back to trackInfoScrollY. */
final class ScrollRunnable66846 implements Runnable {
	final Audio66846 activity;
	final ScrollView scroller;

	ScrollRunnable66846(Audio66846 audio, ScrollView scrollView) {
		this.activity = audio;
		this.scroller = scrollView;
	}

	@Override
	public final void run() {
		// x is fixed at 0; only vertical position matters.
		this.scroller.scrollTo(0, this.activity.trackInfoScrollY);
	}
}
