/*
 * Turns user drags of the seek bar into seeks. With AudioService present, it seeks only while this
 * playlist is playing but updates the time label either way, and it ignores progress changes made
 * in code.
 */
package app.music.classic;

import android.widget.SeekBar;

final class SeekListener implements SeekBar.OnSeekBarChangeListener {
    final Audio113917 host;

    SeekListener(Audio113917 activity) {
        this.host = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && host.audioService != null) {
            if (host.isPlayingThisPlaylist()) {
                host.audioService.seekTo(progress);
            }
            host.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
