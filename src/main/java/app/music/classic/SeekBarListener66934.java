/*
 * Drag values go straight to seekTo because the bar's progress uses the service's position units,
 * which the ticker copies into it.
 */
package app.music.classic;

import android.widget.SeekBar;

/** A drag on Audio66934's seek bar seeks the service when it plays this playlist. */
final class SeekBarListener66934 implements SeekBar.OnSeekBarChangeListener {
	final Audio66934 activity;

	SeekBarListener66934(Audio66934 audio) {
		this.activity = audio;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Ignores ticker updates, which arrive with fromUser false, and drags made while
		// audioService is null.
		if (fromUser && this.activity.audioService != null) {
			if (this.activity.isPlayingCurrentPlaylist()) {
				this.activity.audioService.seekTo(progress);
			}
			// Updated regardless of the playlist check, so the label always tracks the thumb.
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
