package app.music.classic;

import android.widget.ScrollView;

/** Puts Audio66964's track-info text back at its saved scroll offset. */
final class ScrollToBottom implements Runnable {
    final Audio66964 activity;
    final ScrollView scrollView;

    ScrollToBottom(Audio66964 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
