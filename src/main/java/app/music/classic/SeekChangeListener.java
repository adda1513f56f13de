package app.music.classic;

import android.widget.SeekBar;

/**
 * Seeks Audio66828's audio service when the user drags the seek bar.
 */
final class SeekChangeListener implements SeekBar.OnSeekBarChangeListener {
	final Audio66828 activity;

	SeekChangeListener(Audio66828 audio) {
		this.activity = audio;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && this.activity.audioService != null) {
			// Seeks only while the service plays this playlist; the label follows the drag anyway.
			if (this.activity.isPlayingFromPlaylist()) {
				this.activity.audioService.seekTo(progress);
			}
			this.activity.setCurrentTimeText(TimeFormatter.format(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
