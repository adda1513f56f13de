package app.music.classic;

/** Copies the service's position into Audio66978's seek bar and time, once a second while playing. */
final class SeekUpdateRunnable2 implements Runnable {
    final Audio66978 activity;

    SeekUpdateRunnable2(Audio66978 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        if (this.activity.audioService == null || this.activity.seekBar == null) {
            return;
        }
        int position = this.activity.audioService.getCurrentPosition();
        this.activity.seekBar.setProgress(position);
        // A position of -1 shows 0:00.
        this.activity.setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (this.activity.audioService.isPlaying()) {
            this.activity.seekBar.postDelayed(this.activity.seekUpdater, 1000L);
        }
    }
}
