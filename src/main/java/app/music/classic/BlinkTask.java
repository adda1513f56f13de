package app.music.classic;

import android.view.View;

/**
 * Each run flips blinkVisible, so the time label alternates visible and invisible.
 */
final class BlinkTask implements Runnable {
    final Audio113917 host;

    BlinkTask(Audio113917 activity) {
        this.host = activity;
    }

    @Override
    public final void run() {
        // Without the view, the phase does not advance.
        if (host.timeCurrentView != null) {
            if (host.blinkVisible) {
                host.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                host.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            host.blinkVisible = !host.blinkVisible;
        }
    }
}
