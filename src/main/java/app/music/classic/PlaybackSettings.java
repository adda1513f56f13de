package app.music.classic;

/** Switches read by the cache sync tasks; no setting stores them, so both are on. */
final class PlaybackSettings {
    private PlaybackSettings() {
    }

    /** Cached files keep their flag (when they still exist). */
    static boolean isKeepEnabled() {
        return true;
    }

    /** Queued downloads are restarted. */
    static boolean isDownloadEnabled() {
        return true;
    }
}
