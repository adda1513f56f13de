package app.music.classic;

import android.widget.SeekBar;

/** A drag on Audio66841's seek bar seeks while the service plays this list; the label follows. */
final class SeekBarListener66841 implements SeekBar.OnSeekBarChangeListener {
	final Audio66841 activity;

	SeekBarListener66841(Audio66841 audio) {
		this.activity = audio;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && this.activity.audioService != null) {
			if (this.activity.isPlayingCurrentPlaylist()) {
				this.activity.audioService.seekTo(progress);
			}
			this.activity.setTimeCurrent(TimeFormatter.format(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
