package app.music.classic;

import android.view.View;

/** One blink step of Audio66957's current-time label: shown or hidden in turn. */
final class BlinkRunnable implements Runnable {
    final Audio66957 activity;

    BlinkRunnable(Audio66957 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.currentTimeView != null) {
            activity.currentTimeView.setVisibility(activity.blinkVisible ? View.VISIBLE : View.INVISIBLE);
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
