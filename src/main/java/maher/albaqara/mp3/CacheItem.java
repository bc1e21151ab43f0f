package maher.albaqara.mp3;

/**
 * One cache entry. The temporary path is where a download is written before it is complete.
 */
public class CacheItem {
    String filePath = "";
    String tempPath = "";
    CacheStatus status = CacheStatus.NONE;
    int progress;
    boolean cached;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
