package app.music.classic;

import android.view.View;

/** One blink step of Audio66847's current-time label while playback is paused. */
final class ProgressListener2 implements Runnable {
    final Audio66847 activity;

    ProgressListener2(Audio66847 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.timeCurrentView != null) {
            activity.timeCurrentView.setVisibility(activity.blinkVisible ? View.VISIBLE : View.INVISIBLE);
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
