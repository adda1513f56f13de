package app.music.classic;

import android.view.View;

/** One blink step of Audio66890's current-time label while playback is paused. */
final class RefreshListener implements Runnable {
    final Audio66890 activity;

    RefreshListener(Audio66890 activity) {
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
