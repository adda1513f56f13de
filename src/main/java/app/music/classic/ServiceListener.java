package app.music.classic;

/** Passes status changes of the service's first map on as STATUS_CHANGE broadcasts. */
final class ServiceListener implements CacheListener {
    private final AudioCacheService service;

    ServiceListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onItemStatusChanged(String key, CacheStatus status) {
        service.broadcastStatusChange(key, status);
    }
}
