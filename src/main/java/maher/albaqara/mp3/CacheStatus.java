/*
 * States of a cache entry; a new CacheItem starts at NONE.
 */
package maher.albaqara.mp3;

public enum CacheStatus {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
