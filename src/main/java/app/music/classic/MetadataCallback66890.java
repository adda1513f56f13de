package app.music.classic;

/** Receives a live stream's status page for Audio66890's track-info dialog. */
final class MetadataCallback66890 implements AudioItemEventListener {
    final Audio66890 activity;
    final AudioItem item;

    MetadataCallback66890(Audio66890 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(StreamMetadata metadata) {
        activity.startTrackInfo(item, metadata);
    }

    @Override
    public void onError(String url, int code) {
        // A stream with no status page (-1) or a wrong one (-3) is not asked again.
        if (code == -3 || code == -1) {
            activity.lastHtml = url;
        }
    }
}
