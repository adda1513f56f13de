/*
 * The activity's trackInfoScrollY is read at run time, not at construction, so whichever offset
 * was saved last is applied.
 */
package app.music.classic;

import android.widget.ScrollView;

/** Scrolls Audio66978's track-info text back to trackInfoScrollY. */
final class ScrollToEndRunnable implements Runnable {
    final Audio66978 activity;
    final ScrollView scroller;

    ScrollToEndRunnable(Audio66978 audio, ScrollView scrollView) {
        this.activity = audio;
        this.scroller = scrollView;
    }

    @Override
    public final void run() {
        // x stays 0; only vertical scroll is restored.
        this.scroller.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
