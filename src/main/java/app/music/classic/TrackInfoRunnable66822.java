package app.music.classic;

/** Shows a live stream's info in Audio66822's track-info dialog, in place of the progress dialog. */
final class TrackInfoRunnable66822 implements Runnable
{
    final Audio66822 activity;
    final AudioItem item;
    final StreamMetadata metadata;

    TrackInfoRunnable66822(Audio66822 activity, AudioItem item, StreamMetadata metadata)
    {
        this.activity = activity;
        this.item = item;
        this.metadata = metadata;
    }

    @Override
    public void run()
    {
        activity.removeDialog(3);
        Audio66822.setTrackInfo(activity, item, metadata);
        Audio66822.resetTrackInfoScrollY(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
