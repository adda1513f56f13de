package app.music.classic;

/** The outcome of deleting a cached file: the entry is made READY and uncached, or an error goes out. */
final class FileCheckCallback {
    private final AudioCacheService service;
    private final String url;
    private final String filePath;

    FileCheckCallback(AudioCacheService service, String url, String filePath) {
        this.service = service;
        this.url = url;
        this.filePath = filePath;
    }

    void onFileChecked(boolean deleted) {
        if (deleted) {
            service.setItemFlag(url, false);
            service.setItemStatus(url, CacheStatus.READY);
            service.broadcastDeleted(url, filePath);
        } else {
            service.broadcastDownloadError(url, "Unable to delete " + filePath);
        }
    }
}
