/*
 * Refreshes the seek bar and current-time label from the service's position. While playing, it
 * reposts the activity's progressUpdater one second later, so updates continue until playback
 * stops.
 */
package app.music.classic;

final class AudioPlayerProgressTicker implements Runnable {
	final Audio113917 activity;

	AudioPlayerProgressTicker(final Audio113917 audio) {
		this.activity = audio;
	}

	@Override
	public final void run() {
		// With no bound service, nothing is updated and no repost happens, which ends the loop.
		if (this.activity.audioService == null) {
			return;
		}
		if (this.activity.seekBar != null) {
			int position = this.activity.audioService.getCurrentPosition();
			// A position of -1 is shown as 0:00, while the bar itself still receives -1.
			if (position != -1) {
				this.activity.seekBar.setProgress(position);
				this.activity.setCurrentTime(TimeFormatter.format(position));
			} else {
				this.activity.seekBar.setProgress(position);
				this.activity.setCurrentTime("0:00");
			}
			// keep ticking once a second while playback runs
			if (this.activity.audioService.isPlaying()) {
				this.activity.seekBar.postDelayed(this.activity.progressUpdater, 1000);
			}
		}
	}
}
