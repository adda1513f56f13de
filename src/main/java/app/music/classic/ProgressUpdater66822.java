package app.music.classic;

/** Copies the service's position into Audio66822's seek bar and time, once a second while playing. */
final class ProgressUpdater66822 implements Runnable
{
    final Audio66822 activity;

    ProgressUpdater66822(Audio66822 activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        if (activity.audioService == null || activity.seekBar == null)
            return;
        final int position = activity.audioService.getCurrentPosition();
        // -1 means no position yet and shows as 0:00.
        if (position != -1)
        {
            activity.seekBar.setProgress(position);
            activity.setCurrentTime(Audio66822.formatTime(position));
        }
        else
        {
            activity.seekBar.setProgress(0);
            activity.setCurrentTime("0:00");
        }
        if (activity.audioService.isPlaying())
            activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
    }
}
