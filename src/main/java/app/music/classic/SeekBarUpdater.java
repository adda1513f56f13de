package app.music.classic;

/**
 * Copies the audio service's playback position into Audio66957's seek bar and current-time label,
 * once a second while playing.
 */
final class SeekBarUpdater implements Runnable {
    final Audio66957 activity;

    SeekBarUpdater(Audio66957 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.audioService == null || activity.seekBar == null) {
            return;
        }
        int position = activity.audioService.getCurrentPosition();
        activity.seekBar.setProgress(position);
        // A position of -1 shows 0:00.
        if (position != -1) {
            activity.setCurrentTime(Audio66957.formatTime(position));
        } else {
            activity.setCurrentTime("0:00");
        }
        if (activity.audioService.isPlaying()) {
            activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
        }
    }
}
