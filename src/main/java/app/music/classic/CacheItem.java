package app.music.classic;

/** One cache entry: the stored value (resume position in ms), status, file path and cached flag. */
public class CacheItem {
    private static final CacheItem EMPTY = new CacheItem();

    int value;
    CacheStatus status = CacheStatus.NONE;
    String path = "";
    boolean cached;

    public static CacheItem empty() {
        return EMPTY;
    }

    public boolean isCached() {
        return cached;
    }

    public CacheStatus getState() {
        return status;
    }
}
