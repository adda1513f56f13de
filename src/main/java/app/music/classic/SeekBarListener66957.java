package app.music.classic;

import android.widget.SeekBar;

/** A drag on Audio66957's seek bar seeks while the service plays this list; the label follows. */
final class SeekBarListener66957 implements SeekBar.OnSeekBarChangeListener {
    final Audio66957 activity;

    SeekBarListener66957(Audio66957 activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && activity.audioService != null) {
            if (activity.isPlayingPlaylist()) {
                activity.audioService.seekTo(progress);
            }
            activity.setCurrentTime(Audio66957.formatTime(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
