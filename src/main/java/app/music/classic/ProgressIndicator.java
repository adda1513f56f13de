package app.music.classic;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a screen's blink step on the main thread every half second while playback is paused, so
 * the current-time label blinks. After stop() the screen sets the label visible itself.
 */
final class ProgressIndicator {
    private static final long BLINK_PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blinkStep;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blinkStep.run();
            handler.postDelayed(this, BLINK_PERIOD_MS);
        }
    };

    ProgressIndicator(Runnable blinkStep) {
        this.blinkStep = blinkStep;
    }

    /** Starts blinking; a second start while blinking changes nothing. */
    void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    /** Stops blinking; safe when not blinking. */
    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
