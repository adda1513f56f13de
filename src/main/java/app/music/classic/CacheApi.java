/*
 * Declares keyed access to cache entries: lookups of an entry's item, status, path, file name and
 * temp path, and updates of its value, status, path and cached flag. It also has a presence check,
 * the cache directory and a single status listener.
 */
package app.music.classic;

/** The cache map's calls; AudioCacheService forwards each of them to its map. */
public interface CacheApi {
    CacheItem getCacheItem(String key);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setItemValue(String key, int value);

    void setItemValueAndStatus(String key, int value, CacheStatus status);

    void setItemStatus(String key, CacheStatus status);

    void setItemPath(String key, String path);

    boolean hasItem(String key);

    boolean isItemCached(String key);

    CacheStatus getItemStatus(String key);

    String getItemPath(String key);

    String getItemFileName(String key);

    String getItemTempPath(String key);

    void setItemFlag(String key, boolean cached);
}
