package app.music.classic;

/** Passes a stream's status page for one item on to Audio66847. */
final class StreamMetadataListener66847 implements AudioItemEventListener {
    final Audio66847 activity;
    final AudioItem item;

    StreamMetadataListener66847(Audio66847 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(StreamMetadata metadata) {
        activity.postMetadata(item, metadata);
    }

    @Override
    public void onError(String url, int error) {
        // A missing or unreadable status page is remembered, so it is not asked for again.
        if (error == -3 || error == -1) {
            activity.lastHtml = url;
        }
    }
}
