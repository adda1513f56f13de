package app.music.classic;

/** Copies the service's position into Audio66890's seek bar and time, once a second while playing. */
final class ProgressUpdater2 implements Runnable {
    final Audio66890 activity;

    ProgressUpdater2(Audio66890 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.audioService == null) {
            return;
        }
        if (activity.seekBar != null) {
            int position = activity.audioService.getCurrentPosition();
            activity.seekBar.setProgress(position);
            // -1 means no position yet and shows as 0:00.
            activity.setTimeCurrent(position != -1 ? TimeFormatter.format(position) : "0:00");
            if (activity.audioService.isPlaying()) {
                activity.seekBar.postDelayed(activity.progressUpdater, 1000);
            }
        }
    }
}
