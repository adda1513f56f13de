package app.music.classic;

import android.widget.ScrollView;

/** Puts Audio66847's track-info text back at its saved scroll offset. */
final class ScrollRunnable66847 implements Runnable {
    final Audio66847 activity;
    final ScrollView scrollView;

    ScrollRunnable66847(Audio66847 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
