/*
 * Records, for each track URI, where its cached file and temporary download go, how far the
 * download has got, its status and whether it is complete. Lookups never add entries, while each
 * setter of an entry's fields goes through entry, which creates the entry on first use. The map
 * moves between components as a Parcelable, and AudioCacheSaver and AudioCacheLoader store and
 * restore it through write and read, which use the same field order.
 */
package maher.albaqara.mp3;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries keyed by track URI. Getters on a missing key give the empty defaults, setters
 * create the entry, and status changes go to the listener. The listener is not parcelled or saved.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    // Created before the service has a context, so the directory is built from external storage
    @Override
    public String getCacheDirectory() {
        return Environment.getExternalStorageDirectory() + "/Android/data/maher.albaqara.mp3/cache";
    }

    @Override
    public boolean contains(String key) {
        return items.containsKey(key);
    }

    @Override
    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    @Override
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key is answered from CacheItem.empty() and nothing is stored, so contains
        // stays false afterwards.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    @Override
    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    @Override
    public String getTempPath(String key) {
        return getItem(key).tempPath;
    }

    /**
     * Creates the entry on first use, so a setter on a new key never fails, and a key repeated
     * while reading overwrites the same entry.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String key, int progress, CacheStatus status) {
        // Progress is stored before the status, so a listener that looks at the entry in
        // onStatusChanged sees the new progress.
        entry(key).progress = progress;
        setStatus(key, status);
    }

    @Override
    public void setStatus(String key, CacheStatus status) {
        entry(key).status = status;
        // Only status changes reach the listener; progress, paths and the cached flag change
        // silently.
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    // The download is written to the temporary path and renamed to filePath when complete
    @Override
    public void setFilePath(String key, String filePath) {
        CacheItem item = entry(key);
        item.filePath = filePath;
        // For example, a file path ending in "b.mp3" gets a temporary path ending in "b.mp3.tmp".
        item.tempPath = filePath + ".tmp";
    }

    @Override
    public void setCached(String key, boolean bCached) {
        entry(key).cached = bCached;
    }

    // The hash of the whole URL keeps apart URLs that end in the same file name
    @Override
    public String createFilePath(String sourceUrl) {
        // For a URL ending in "/a/b.mp3" the path is the cache directory, "/", the hex hash of the
        // whole URL, "_" and "b.mp3". A URL with no path segments gets the hash alone.
        String name = Uri.parse(sourceUrl).getLastPathSegment();
        return getCacheDirectory() + "/" + Integer.toHexString(sourceUrl.hashCode())
                + (name != null ? "_" + name : "");
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    // The file format of AudioCacheSaver: the entry count, then each entry's fields
    final void write(DataOutputStream out) throws IOException {
        // The count comes first so read knows how many entries follow. The map's iteration order
        // does not matter, because each entry carries its key.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.filePath);
            out.writeUTF(item.tempPath);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.cached);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less reads no entries and gives an empty map.
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = map.entry(in.readUTF());
            item.filePath = in.readUTF();
            item.tempPath = in.readUTF();
            item.status = CacheStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.cached = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeString(e.getKey());
            out.writeString(item.filePath);
            out.writeString(item.tempPath);
            out.writeString(item.status.name());
            out.writeInt(item.progress);
            // The boolean is written as 0 or 1 and read back as "not 0".
            out.writeInt(item.cached ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Reads the fields in exactly the order writeToParcel writes them. No listener is
            // carried across, so the copy has none until setListener is called.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.entry(in.readString());
                item.filePath = in.readString();
                item.tempPath = in.readString();
                item.status = CacheStatus.valueOf(in.readString());
                item.progress = in.readInt();
                item.cached = in.readInt() != 0;
            }
            return map;
        }

        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
