/*
 * Handles user drags on Audio66931's seek bar: it seeks the service only for this playlist, and it
 * refreshes the label whenever a user drag meets a bound service.
 */
package app.music.classic;

import android.widget.SeekBar;

/** A drag on Audio66931's seek bar seeks the service when it plays this playlist. */
final class SeekListener5 implements SeekBar.OnSeekBarChangeListener {
	final Audio66931 activity;

	SeekListener5(Audio66931 audio) {
		this.activity = audio;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && this.activity.audioService != null) {
			if (this.activity.isPlayingThisPlaylist()) {
				this.activity.audioService.seekTo(progress);
			}
			// The progress is in milliseconds, e.g. 75000 shows 1:15.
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
