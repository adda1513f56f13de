/*
 * scrollY is read when run() executes, so an offset saved after construction still applies.
 */
package app.music.classic;

import android.widget.ScrollView;

/** Scrolls Audio66931's track-info text back to scrollY. */
final class ScrollToEnd implements Runnable {
	final Audio66931 activity;
	final ScrollView scroller;

	ScrollToEnd(Audio66931 audio, ScrollView scrollView) {
		this.activity = audio;
		this.scroller = scrollView;
	}

	@Override
	public final void run() {
		// Only the vertical position is restored; x stays 0.
		this.scroller.scrollTo(0, this.activity.scrollY);
	}
}
