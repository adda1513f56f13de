/*
 * Forwards a user's drag on Audio66890's seek bar to the service and to the current-time label;
 * changes made by code arrive with fromUser false and are skipped.
 */
package app.music.classic;

import android.widget.SeekBar;

/** A drag on Audio66890's seek bar seeks the service when it plays this playlist. */
final class SeekListener4 implements SeekBar.OnSeekBarChangeListener {
    final Audio66890 activity;

    SeekListener4(Audio66890 activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // With no bound service there is neither a seek nor a label update.
        if (fromUser && activity.audioService != null) {
            if (activity.isPlayingThisPlaylist()) {
                activity.audioService.seekTo(progress);
            }
            activity.setTimeCurrent(TimeFormatter.format(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
