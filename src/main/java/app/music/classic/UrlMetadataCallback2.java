package app.music.classic;

/** Passes a stream's status page for one item on to Audio66978. */
final class UrlMetadataCallback2 implements AudioItemEventListener {
    final Audio66978 activity;
    final AudioItem item;

    UrlMetadataCallback2(Audio66978 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(StreamMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int error) {
        // Only error codes -3 and -1 record the failing url.
        if (error == -3 || error == -1) {
            this.activity.lastHtml = url;
        }
    }
}
