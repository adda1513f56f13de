package app.music.classic;

/** Passes a stream's status page for one item on to Audio66957. */
final class StreamMetadataListener66957 implements AudioItemEventListener {
    final Audio66957 activity;
    final AudioItem item;

    StreamMetadataListener66957(Audio66957 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(StreamMetadata metadata) {
        Audio66957.postActivityTrackInfo(activity, item, metadata);
    }

    @Override
    public void onError(String url, int error) {
        // A missing or unreadable status page is remembered, so it is not asked for again.
        if (error == -3 || error == -1) {
            activity.lastPageHtml = url;
        }
    }
}
