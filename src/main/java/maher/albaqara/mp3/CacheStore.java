package maher.albaqara.mp3;

/**
 * The download cache, keyed by a track's URI: where its file is, its status and progress, and
 * whether it is cached.
 */
public interface CacheStore {
    String getCacheDirectory();

    boolean contains(String key);

    boolean isCached(String key);

    CacheItem getItem(String key);

    CacheStatus getStatus(String key);

    String getFilePath(String key);

    String getTempPath(String key);

    void setProgress(String key, int progress);

    void setProgressAndStatus(String key, int progress, CacheStatus status);

    void setStatus(String key, CacheStatus status);

    void setFilePath(String key, String filePath);

    void setCached(String key, boolean bCached);

    // A path in the cache directory for the file downloaded from sourceUrl
    String createFilePath(String sourceUrl);

    void setListener(CacheListener listener);
}
