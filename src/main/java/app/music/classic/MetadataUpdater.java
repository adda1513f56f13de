package app.music.classic;

/** Shows a live stream's info in Audio66847's track-info dialog, in place of the progress dialog. */
final class MetadataUpdater implements Runnable {
    final Audio66847 activity;
    final AudioItem item;
    final StreamMetadata metadata;

    MetadataUpdater(Audio66847 activity, AudioItem item, StreamMetadata metadata) {
        this.activity = activity;
        this.item = item;
        this.metadata = metadata;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.populateTrackInfo(item, metadata);
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
