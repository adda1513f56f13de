package app.music.classic;

/**
 * Copies the audio service's playback position into Audio66841's seek bar and current-time label,
 * once a second while playing.
 */
final class SeekUpdateRunnable66841 implements Runnable {
	final Audio66841 activity;

	SeekUpdateRunnable66841(Audio66841 audio) {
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
				this.activity.setTimeCurrent(TimeFormatter.format(position));
			} else {
				this.activity.setTimeCurrent("0:00");
			}
			if (this.activity.audioService.isPlaying()) {
				this.activity.seekBar.postDelayed(this.activity.seekUpdater, 1000);
			}
		}
	}
}
