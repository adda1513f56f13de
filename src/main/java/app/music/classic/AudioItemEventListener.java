package app.music.classic;

/**
 * Receives the result of MetadataTask2 for a live stream: its status page values, or an error code
 * for the stream url (MetadataTask2.ERROR_*).
 */
public interface AudioItemEventListener {
    void onTrackInfo(StreamMetadata metadata);

    void onError(String url, int code);
}
