package app.music.classic;

import android.widget.ScrollView;

/** Scrolls Audio66828's track info text to the saved offset. */
final class ScrollToBottomRunnable2 implements Runnable {
	final Audio66828 activity;
	final ScrollView scroller;

	ScrollToBottomRunnable2(Audio66828 audio, ScrollView scrollView) {
		this.activity = audio;
		this.scroller = scrollView;
	}

	@Override
	public final void run() {
		this.scroller.scrollTo(0, this.activity.trackInfoScrollY);
	}
}
