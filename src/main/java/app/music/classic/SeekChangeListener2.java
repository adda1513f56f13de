/*
 * Drag values go unchanged to seekTo: the bar's progress holds positions in the service's units,
 * copied there by the screen's ticker, so no conversion is needed.
 */
package app.music.classic;

import android.widget.SeekBar;

/** A drag on Audio66978's seek bar seeks the service when it plays this playlist. */
final class SeekChangeListener2 implements SeekBar.OnSeekBarChangeListener {
    final Audio66978 activity;

    SeekChangeListener2(Audio66978 audio) {
        this.activity = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // A fromUser of false marks programmatic updates such as the ticker's, which must not
        // seek; a null service skips the drag.
        if (fromUser && this.activity.audioService != null) {
            if (this.activity.isPlayingPlaylist()) {
                this.activity.audioService.seekTo(progress);
            }
            // This runs even when another playlist plays, so the label still shows the dragged
            // time.
            this.activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
