package app.music.classic;

/** Shows a live stream's info in Audio66957's track-info dialog, in place of the progress dialog. */
final class TrackInfoRunnable66957 implements Runnable {
    final Audio66957 activity;
    final AudioItem item;
    final StreamMetadata metadata;

    TrackInfoRunnable66957(Audio66957 activity, AudioItem item, StreamMetadata metadata) {
        this.activity = activity;
        this.item = item;
        this.metadata = metadata;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Audio66957.storeTrackInfo(activity, item, metadata);
        Audio66957.resetTrackInfoScrollY(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
