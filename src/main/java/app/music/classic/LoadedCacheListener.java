package app.music.classic;

/** Passes status changes of a loaded map on as STATUS_CHANGE broadcasts of the loader receiver's service. */
final class LoadedCacheListener implements CacheListener {
    private final AudioCacheService.AudioCacheLoaderReceiver receiver;

    LoadedCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onItemStatusChanged(String key, CacheStatus status) {
        receiver.service.broadcastStatusChange(key, status);
    }
}
