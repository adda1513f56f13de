package app.music.classic;

import java.util.Locale;

/** The kind of a track, from the track_types arrays: "asset", "url" or "stream". */
public enum AudioSource {
    ASSET, URL, STREAM;

    /** A live stream has no fixed file. */
    public boolean isLiveStream() {
        return this == STREAM;
    }

    /** A file in the playlist's asset folder. */
    public boolean isLocal() {
        return this == ASSET;
    }

    public boolean isRemote() {
        return !isLocal();
    }

    static AudioSource fromString(String type) {
        return valueOf(type.trim().toUpperCase(Locale.US));
    }
}
