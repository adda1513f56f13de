package app.music.classic;

/** Copies the service's position into Audio66954's seek bar and time, once a second while playing. */
final class ProgressRunnable implements Runnable {
	final Audio66954 activity;

	ProgressRunnable(Audio66954 audio) {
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
			this.activity.setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
			if (this.activity.audioService.isPlaying()) {
				this.activity.seekBar.postDelayed(this.activity.progressRunnable, 1000);
			}
		}
	}
}
