/*
 * Handles only user drags of the seek bar. It seeks the service when the activity is playing its
 * playlist and updates the time label to the dragged position.
 */
package app.music.classic;

import android.widget.SeekBar;

final class AudioPlayerAltSeekListener implements SeekBar.OnSeekBarChangeListener {
	final Audio66821 activity;

	AudioPlayerAltSeekListener(Audio66821 audio) {
		this.activity = audio;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Changes made in code, such as the ticker's setProgress, arrive with fromUser false and
		// so never cause a seek.
		if (fromUser && this.activity.audioService != null) {
			if (this.activity.isPlayingPlaylist()) {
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
