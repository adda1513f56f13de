package app.music.classic;

/** State of a cache entry: its download state, and its playback state as the cache tasks mark it. */
public enum CacheStatus {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
}
