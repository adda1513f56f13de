package app.music.classic;

import android.widget.ScrollView;

/** Puts Audio66890's track-info text back at its saved scroll offset. */
final class ScrollToEndTask implements Runnable {
    final Audio66890 activity;
    final ScrollView scrollView;

    ScrollToEndTask(Audio66890 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
