package app.music.classic;

import android.widget.ScrollView;

/** Scrolls Audio66822's track-info text to the saved offset once it is laid out. */
final class ScrollToBottomRunnable implements Runnable
{
    final Audio66822 activity;
    final ScrollView scrollView;

    ScrollToBottomRunnable(Audio66822 activity, ScrollView scrollView)
    {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public void run()
    {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
