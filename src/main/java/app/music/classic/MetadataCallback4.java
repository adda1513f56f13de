package app.music.classic;

/** Hands a live stream's status page for one row of Audio66964 to the screen. */
final class MetadataCallback4 implements AudioItemEventListener {
    final Audio66964 activity;
    final AudioItem item;

    MetadataCallback4(Audio66964 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(StreamMetadata metadata) {
        activity.postTrackInfo(item, metadata);
    }

    @Override
    public void onError(String url, int code) {
        // Only codes -3 and -1 record the failing url; other codes change nothing.
        switch (code) {
        case -3:
        case -1:
            activity.lastHtml = url;
            break;
        default:
            break;
        }
    }
}
