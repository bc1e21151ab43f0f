package maher.albaqara.mp3;

// Broadcasts each status change of the service's cache map
public class ServiceCacheListener implements CacheListener {
    final AudioCacheService service;

    public ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String key, CacheStatus status) {
        service.broadcastStatusChange(key, status);
    }
}
