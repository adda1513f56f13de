/*
 * Maps user drags on Audio66850's seek bar to service seeks and label text; both touch callbacks
 * are empty, so a seek happens on every step of the drag, not only on release.
 */
package app.music.classic;

import android.widget.SeekBar;

/** A drag on Audio66850's seek bar seeks the service when it plays this playlist. */
final class SeekListener66850 implements SeekBar.OnSeekBarChangeListener {
	final Audio66850 activity;

	SeekListener66850(Audio66850 audio) {
		this.activity = audio;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && this.activity.audioService != null) {
			if (this.activity.isPlayingHere()) {
				this.activity.audioService.seekTo(progress);
			}
			// E.g. progress 3725000 is 3725 s and shows 1:02:05.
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
