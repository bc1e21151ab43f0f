package maher.albaqara.mp3;

// Hears each status change of a cache entry
public interface CacheListener {
    void onStatusChanged(String key, CacheStatus status);
}
