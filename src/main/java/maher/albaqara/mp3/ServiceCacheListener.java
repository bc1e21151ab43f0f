package maher.albaqara.mp3;

// SKELETON
public class ServiceCacheListener implements CacheListener {
    public ServiceCacheListener(AudioCacheService service) { }
    public void onStatusChanged(String key, CacheStatus status) { }
}
