/*
 * Each run applies the current phase to Audio66978's label and then flips blinkVisible, so two
 * runs in a row give one hide-and-show cycle.
 */
package app.music.classic;

import android.view.View;

/** One blink step of Audio66978's current-time label while playback is paused. */
final class ProgressCallback66978 implements Runnable {
    final Audio66978 activity;

    ProgressCallback66978(Audio66978 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        // With no label, the step is skipped and the phase is not flipped.
        if (this.activity.timeCurrentView != null) {
            this.activity.timeCurrentView.setVisibility(this.activity.blinkVisible ? View.VISIBLE : View.INVISIBLE);
            this.activity.blinkVisible = !this.activity.blinkVisible;
        }
    }
}
