package app.music.classic;

import android.widget.SeekBar;

/** A drag on Audio66822's seek bar seeks, while the service plays this screen's playlist. */
final class SeekListener2 implements SeekBar.OnSeekBarChangeListener
{
    final Audio66822 activity;

    SeekListener2(Audio66822 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Progress set by the ticker arrives with fromUser false and is ignored.
        if (fromUser && activity.audioService != null)
        {
            if (activity.isPlayingCurrentPlaylist())
                activity.audioService.seekTo(progress);
            activity.setCurrentTime(Audio66822.formatTime(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }
}
