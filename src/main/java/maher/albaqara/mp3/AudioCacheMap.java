package maher.albaqara.mp3;

import android.os.Parcel;
import android.os.Parcelable;

// SKELETON: to be written (issue 8)
public class AudioCacheMap implements CacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();
    public String getCacheDirectory() { return ""; }
    public boolean contains(String key) { return false; }
    public boolean isCached(String key) { return false; }
    public CacheItem getItem(String key) { return CacheItem.empty(); }
    public CacheStatus getStatus(String key) { return CacheStatus.NONE; }
    public String getFilePath(String key) { return ""; }
    public String getTempPath(String key) { return ""; }
    public void setProgress(String key, int progress) { }
    public void setProgressAndStatus(String key, int progress, CacheStatus status) { }
    public void setStatus(String key, CacheStatus status) { }
    public void setFilePath(String key, String filePath) { }
    public void setCached(String key, boolean bCached) { }
    public String createFilePath(String sourceUrl) { return ""; }
    public void setListener(CacheListener listener) { }
    public int describeContents() { return 0; }
    public void writeToParcel(Parcel out, int flags) { }
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        public AudioCacheMap createFromParcel(Parcel in) { return new AudioCacheMap(); }
        public AudioCacheMap[] newArray(int size) { return new AudioCacheMap[size]; }
    };
}
