package app.music.classic;

/** Receives the tags MetadataLoader read from a track file. */
public interface MetadataCallback {
    void onMetadataLoaded(TrackMetadata metadata);
}
