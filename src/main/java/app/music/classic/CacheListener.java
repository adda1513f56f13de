package app.music.classic;

/** Told by the cache map when an entry's status changes. */
public interface CacheListener {
    void onItemStatusChanged(String key, CacheStatus status);
}
