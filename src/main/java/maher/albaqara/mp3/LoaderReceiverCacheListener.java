package maher.albaqara.mp3;

// SKELETON
public class LoaderReceiverCacheListener implements CacheListener {
    public LoaderReceiverCacheListener(AudioCacheService$AudioCacheLoaderReceiver receiver) { }
    public void onStatusChanged(String key, CacheStatus status) { }
}
