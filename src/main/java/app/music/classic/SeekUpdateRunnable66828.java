package app.music.classic;

/**
 * Copies the audio service's playback position into Audio66828's seek bar and current-time label,
 * once a second while playing.
 */
final class SeekUpdateRunnable66828 implements Runnable {
	final Audio66828 activity;

	SeekUpdateRunnable66828(Audio66828 audio) {
		this.activity = audio;
	}

	@Override
	public final void run() {
		if (this.activity.audioService == null) {
			return;
		}
		if (this.activity.seekBar != null) {
			int position = this.activity.audioService.getCurrentPosition();
			this.activity.seekBar.setProgress(position);
			// A position of -1 shows 0:00.
			if (position != -1) {
				this.activity.setCurrentTimeText(TimeFormatter.format(position));
			} else {
				this.activity.setCurrentTimeText("0:00");
			}
			if (this.activity.audioService.isPlaying()) {
				this.activity.seekBar.postDelayed(this.activity.seekUpdater, 1000);
			}
		}
	}
}
