package app.music.classic;

/** Copies the service's position into Audio66931's seek bar and time, once a second while playing. */
final class ProgressTicker implements Runnable {
	final Audio66931 activity;

	ProgressTicker(Audio66931 audio) {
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
				this.activity.seekBar.postDelayed(this.activity.progressUpdater, 1000);
			}
		}
	}
}
