/*
 * Keeps an in-memory map of cache entries keyed by source URI, exposes it through CacheStore, and
 * drives three helper services (a downloader, a cache saver and a cache loader) by starting them
 * with intents and listening for their broadcasts. Each helper result is turned into a status
 * change on the map and re-sent under an AudioCache broadcast action. Switching cache files is two
 * steps: queueLoad saves the current file and records the next one in pendingFile, then the saver
 * receiver starts the load, and the loader receiver installs the loaded map. The nested receivers
 * read and write the service's file-name fields and flags directly, so those fields are the shared
 * state between them.
 */
package maher.albaqara.mp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Every CacheStore method here forwards to cacheMap and falls back to a neutral value when it is
 * null.
 */
public class AudioCacheService extends Service implements CacheStore {
    private final Handler handler = new Handler();

    /**
     * Created and registered once in onCreate, unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Set only through setListener; the map's own listener is attached separately in onCreate and
     * when a cache is loaded.
     */
    CacheListener listener;

    // File the current cache belongs to
    String cacheFile = "";
    // Cache file to load once the current cache has been saved
    String pendingFile = "";
    /**
     * File a save is running for, "" when idle; saveCache skips a second save of the same file,
     * and the saver receiver ignores broadcasts for any other file. It is null until onCreate,
     * which the equals checks tolerate because equals(null) is false.
     */
    String savingFile;
    /**
     * Same role as savingFile for the loader: guards duplicate loads and filters loader
     * broadcasts.
     */
    String loadingFile;

    /**
     * Replaced wholesale by the map from a LOADED broadcast and set to null in onDestroy, which is
     * why every delegate checks it.
     */
    CacheStore cacheMap = new AudioCacheMap();

    /**
     * Raised when a job starts and cleared by the receivers or onDestroy; the guards themselves
     * compare savingFile and loadingFile, not these flags.
     */
    boolean saving = false;
    boolean loading = false;

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned on every bind.
        return new ServiceBinder(this);
    }

    @Override
    public void onCreate() {
        // Ensures setListener below is never called on null or on the shared EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap();
        cacheMap.setListener(new ServiceCacheListener(this));
        // The null checks make each receiver register only once per service instance.
        if (downloaderReceiver == null) {
            IntentFilter fileDownloaderIntentFilter =
                    new IntentFilter("maher.albaqara.mp3.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderIntentFilter.addAction("maher.albaqara.mp3.FileDownloader.broadcast.DOWNLOADING");
            fileDownloaderIntentFilter.addAction("maher.albaqara.mp3.FileDownloader.broadcast.CANCELLED");
            fileDownloaderIntentFilter.addAction("maher.albaqara.mp3.FileDownloader.broadcast.ERROR");
            // An intent matches a filter only if every category it carries is listed, so
            // CATEGORY_DEFAULT is added to admit broadcasts that carry it.
            fileDownloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null)
                registerLocalReceiver(downloaderReceiver, fileDownloaderIntentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter audioCacheSaverIntentFilter =
                    new IntentFilter("maher.albaqara.mp3.AudioCacheSaver.broadcast.SAVED");
            audioCacheSaverIntentFilter.addAction("maher.albaqara.mp3.AudioCacheSaver.broadcast.CANCELLED");
            audioCacheSaverIntentFilter.addAction("maher.albaqara.mp3.AudioCacheSaver.broadcast.ERROR");
            audioCacheSaverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, audioCacheSaverIntentFilter);
                // Save state is reset together with registration so a fresh receiver never starts
                // with a stale save marked as running.
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter audioCacheLoaderIntentFilter =
                    new IntentFilter("maher.albaqara.mp3.AudioCacheLoader.broadcast.LOADED");
            audioCacheLoaderIntentFilter.addAction("maher.albaqara.mp3.AudioCacheLoader.broadcast.CANCELLED");
            audioCacheLoaderIntentFilter.addAction("maher.albaqara.mp3.AudioCacheLoader.broadcast.ERROR");
            audioCacheLoaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, audioCacheLoaderIntentFilter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the flag form is available, and RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps out of these receivers; older releases only offer the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Clearing savingFile here lets the saveCache call below pass its duplicate-file guard.
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // The saver receiver is already unregistered, so the outcome of this final save is not
        // handled by this service.
        saveCache(cacheFile);

        if (cacheMap != null)
            cacheMap.setListener(null);

        // From here on the delegate methods return their defaults and download, delete and cancel
        // do nothing.
        cacheMap = null;
    }

    /**
     * Skips empty names, a missing map, and a file whose load is already running. The result
     * arrives later through AudioCacheLoaderReceiver, which swaps in the loaded map.
     */
    final void loadCache(String sFile) {
        if (sFile != null && sFile.length() > 0 &&
                cacheMap != null && ! sFile.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("maher.albaqara.mp3.extra.FILENAME", sFile);
            loading = true;
            loadingFile = sFile;
            startService(intent);
            // Clearing the pending name stops the saver receiver from starting the same load a
            // second time.
            if (sFile.equals(pendingFile))
                pendingFile = "";
        }
    }

    /**
     * Same guards as loadCache. The cast throws ClassCastException if cacheMap is any other
     * CacheStore type.
     */
    private void saveCache(String sFile) {
        if (sFile != null && sFile.length() > 0 &&
                cacheMap != null && ! sFile.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("maher.albaqara.mp3.extra.AUDIO_CACHE", (AudioCacheMap)cacheMap);
            intent.putExtra("maher.albaqara.mp3.extra.FILENAME", sFile);
            saving = true;
            savingFile = sFile;
            startService(intent);
        }
    }

    // Loads the given cache file, saving the current one first if it differs
    public final void queueLoad(String sFile) {
        // Three cases. With no current file, the load starts at once. With a different current
        // file, for example cacheFile "a.dat" and sFile "b.dat", pendingFile becomes "b.dat" and
        // "a.dat" is saved; the SAVED, CANCELLED or ERROR broadcast for "a.dat" then loads
        // "b.dat". Asking for the current file only clears any pending switch.
        if (sFile != null && sFile.length() > 0) {
            if (cacheFile == null || cacheFile.length() == 0)
                loadCache(sFile);
            else if (! sFile.equals(cacheFile)) {
                pendingFile = sFile;
                // If a save of cacheFile is already running this call does nothing, but the
                // pending file is still loaded when that running save reports back.
                saveCache(cacheFile);
            } else
                pendingFile = "";
        }
    }

    /**
     * Returns true when the file is already on disk or a download was started, and false for a
     * missing map, an empty URI or no network.
     */
    public final boolean download(String sFromUri, boolean overWrite, boolean autoPlay) {
        if (cacheMap != null && sFromUri != null && sFromUri.length() > 0) {
            // An entry marked cached whose file has gone from disk falls through to a fresh
            // download.
            if (! overWrite && cacheMap.isCached(sFromUri)) {
                String toFile = cacheMap.getFilePath(sFromUri);
                File fileToFile = new File(toFile);
                if (fileToFile.exists()) {
                    // The ALREADY_IN_CACHE broadcast takes the place of the DOWNLOADING and
                    // DOWNLOADED events for a reused file.
                    cacheMap.setStatus(sFromUri, CacheStatus.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("maher.albaqara.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("maher.albaqara.mp3.extra.FROM_URI", sFromUri);
                    broadcastIntent.putExtra("maher.albaqara.mp3.extra.TO_PATH", toFile);
                    broadcastIntent.putExtra("maher.albaqara.mp3.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(broadcastIntent);
                    return true;
                }
            }
            if (NetworkUtil.isAvailable()) {
                // QUEUED holds until the downloader's DOWNLOADING broadcast reaches
                // FileDownloaderReceiver.
                cacheMap.setStatus(sFromUri, CacheStatus.QUEUED);

                // mkdirs returns false when the directory already exists, and the result is
                // ignored either way.
                new File(cacheMap.getCacheDirectory()).mkdirs();
                // A new path is created and stored on each download, and TO_PATH reads it back
                // from the map.
                String toFile = cacheMap.createFilePath(sFromUri);
                cacheMap.setFilePath(sFromUri, toFile);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("maher.albaqara.mp3.extra.FROM_URI", sFromUri);
                intent.putExtra("maher.albaqara.mp3.extra.TO_PATH", cacheMap.getFilePath(sFromUri));
                intent.putExtra("maher.albaqara.mp3.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("maher.albaqara.mp3.extra.AUTOPLAY", autoPlay);
                // overWrite only decides whether the cached copy above is reused; the downloader
                // is always sent false.
                intent.putExtra("maher.albaqara.mp3.extra.OVERWRITE", false);
                ArrayList<String> alMime = new ArrayList<String>();
                alMime.add("text/html");
                intent.putStringArrayListExtra("maher.albaqara.mp3.extra.UNACCEPTABLE_MIME_TYPES", alMime);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when the entry is not cached, the URI is empty, the map is missing or there is
     * no network. An empty stored path returns true with nothing changed.
     */
    public final boolean deleteCachedFile(final String sFromUri) {
        if (cacheMap == null || sFromUri == null || sFromUri.length() == 0
                || ! NetworkUtil.isAvailable()
                        || ! cacheMap.isCached(sFromUri)) {
            return false;
        }
        final String toFile = cacheMap.getFilePath(sFromUri);
        if (toFile == null || toFile.length() == 0)
            return true;
        File fileToFile = new File(toFile);
        if (fileToFile.exists()) {
            // An existing file is deleted off the calling thread; DeleteCallback receives the
            // service, URI and path for the follow-up.
            new FileDeleteTask(new DeleteCallback(this, sFromUri, toFile)).execute(toFile);
        } else {
            // With no file on disk the entry is reset at once: no longer cached, status READY.
            cacheMap.setCached(sFromUri, false);
            cacheMap.setStatus(sFromUri, CacheStatus.READY);
        }
        return true;
    }

    /**
     * Only an entry in DOWNLOADING state is cancelled; a QUEUED entry is left alone. A CANCELLED
     * broadcast from the downloader is handled by FileDownloaderReceiver.
     */
    public final void cancelDownload(String sFromUri) {
        if (cacheMap == null || sFromUri == null || sFromUri.length() == 0)
            return;
        CacheStatus status = cacheMap.getStatus(sFromUri);
        if (status == CacheStatus.DOWNLOADING) {
            final String ACTION = "maher.albaqara.mp3.FileDownloader.action.CANCEL";
            Intent intent = new Intent(ACTION, null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("maher.albaqara.mp3.extra.FROM_URI", sFromUri);
            startService(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM have empty branches, so sending them only starts the service.
        String action = intent.getAction();
        if (action.equals("maher.albaqara.mp3.AudioCache.action.START")) {
        } else if (action.equals("maher.albaqara.mp3.AudioCache.action.SAVE_CACHE")) {
            String sFile = intent.getStringExtra("maher.albaqara.mp3.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to a fixed default name; the LOAD_CACHE
            // branch does the same.
            if (sFile == null || sFile.length() == 0)
                sFile = "maher.albaqara.mp3_cache.dat";
            saveCache(sFile);
        } else if (action.equals("maher.albaqara.mp3.AudioCache.action.LOAD_CACHE")) {
            String sFile = intent.getStringExtra("maher.albaqara.mp3.extra.FILENAME");
            if (sFile == null || sFile.length() == 0)
                sFile = "maher.albaqara.mp3_cache.dat";
            loadCache(sFile);
        } else if (action.equals("maher.albaqara.mp3.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("maher.albaqara.mp3.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("maher.albaqara.mp3.extra.FROM_URI"),
                    intent.getBooleanExtra("maher.albaqara.mp3.extra.OVERWRITE", false),
                    intent.getBooleanExtra("maher.albaqara.mp3.extra.AUTOPLAY", false));
        } else if (action.equals("maher.albaqara.mp3.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("maher.albaqara.mp3.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds.
        return true;
    }

    /**
     * The status travels as the enum's name, so the extra is a plain string.
     */
    final void broadcastStatusChange(String sFile, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("maher.albaqara.mp3.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("maher.albaqara.mp3.extra.STATUS", status.name());
        intent.putExtra("maher.albaqara.mp3.extra.FILE", sFile);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String sFromUri, String sToFile) {
        Intent intent = new Intent();
        intent.setAction("maher.albaqara.mp3.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("maher.albaqara.mp3.extra.FROM_URI", sFromUri);
        intent.putExtra("maher.albaqara.mp3.extra.TO_PATH", sToFile);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String sFromUri, String sToFile, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction("maher.albaqara.mp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("maher.albaqara.mp3.extra.FROM_URI", sFromUri);
        intent.putExtra("maher.albaqara.mp3.extra.TO_PATH", sToFile);
        intent.putExtra("maher.albaqara.mp3.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String sFromUri, String sToFile) {
        Intent intent = new Intent();
        intent.setAction("maher.albaqara.mp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("maher.albaqara.mp3.extra.FROM_URI", sFromUri);
        intent.putExtra("maher.albaqara.mp3.extra.TO_PATH", sToFile);
        sendBroadcast(intent);
    }

    final void broadcastSaved(String sFile) {
        Intent intent = new Intent();
        intent.setAction("maher.albaqara.mp3.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("maher.albaqara.mp3.extra.FILENAME", sFile);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String sFile) {
        Intent intent = new Intent();
        intent.setAction("maher.albaqara.mp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("maher.albaqara.mp3.extra.FILENAME", sFile);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String sFile) {
        Intent intent = new Intent();
        intent.setAction("maher.albaqara.mp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("maher.albaqara.mp3.extra.FILENAME", sFile);
        sendBroadcast(intent);
    }

    /**
     * FILE is always present in ERROR broadcasts; here it is "" because no file is known.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("maher.albaqara.mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("maher.albaqara.mp3.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastErrorFor(String sFile) {
        Intent intent = new Intent();
        intent.setAction("maher.albaqara.mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("maher.albaqara.mp3.extra.FILE", sFile);
        sendBroadcast(intent);
    }

    /**
     * Same ERROR action with an added ERROR_MESSAGE extra.
     */
    final void broadcastErrorMessage(String sFile, String message) {
        Intent intent = new Intent();
        intent.setAction("maher.albaqara.mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("maher.albaqara.mp3.extra.ERROR_MESSAGE", message);
        intent.putExtra("maher.albaqara.mp3.extra.FILE", sFile);
        sendBroadcast(intent);
    }

    /**
     * This and the getters below return "", false, NONE or CacheItem.empty() when cacheMap is
     * null, as it is after onDestroy.
     */
    @Override
    public final String getCacheDirectory() {
        String s = "";
        if (cacheMap != null) {
            s = cacheMap.getCacheDirectory();
        }
        return s;
    }

    @Override
    public final boolean contains(String key) {
        boolean b = false;
        if (cacheMap != null) {
            b = cacheMap.contains(key);
        }
        return b;
    }

    @Override
    public final boolean isCached(String key) {
        boolean b = false;
        if (cacheMap != null) {
            b = cacheMap.isCached(key);
        }
        return b;
    }
    @Override
    public final CacheItem getItem(String key) {
        CacheItem item;
        if (cacheMap != null) {
            item = cacheMap.getItem(key);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }
    @Override
    public final CacheStatus getStatus(String key) {
        CacheStatus status = CacheStatus.NONE;
        if (cacheMap != null) {
            status = cacheMap.getStatus(key);
        }
        return status;
    }
    @Override
    public final String getFilePath(String key) {
        String s = "";
        if (cacheMap != null) {
            s = cacheMap.getFilePath(key);
        }
        return s;
    }
    @Override
    public final String getTempPath(String key) {
        String s = "";
        if (cacheMap != null) {
            s = cacheMap.getTempPath(key);
        }
        return s;
    }
    /**
     * The setters below drop the update silently when cacheMap is null.
     */
    @Override
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }
    @Override
    public final void setProgressAndStatus(String key, int progress,
            CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }
    @Override
    public final void setStatus(String key, CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }
    @Override
    public final void setFilePath(String key, String filePath) {
        if (cacheMap != null) {
            cacheMap.setFilePath(key, filePath);
        }
    }
    @Override
    public final void setCached(String key, boolean bCached) {
        if (cacheMap != null) {
            cacheMap.setCached(key, bCached);
        }
    }

    @Override
    public final String createFilePath(String sourceUrl) {
        String s = "";
        if (cacheMap != null) {
            s = cacheMap.createFilePath(sourceUrl);
        }
        return s;
    }

    @Override
    public final void setListener(CacheListener l) {
        // Stored on the service only; it is not passed on to cacheMap.
        listener = l;
    }

    /**
     * Static, holding an explicit service reference. Maps downloader broadcasts to entry statuses
     * and ignores URIs the map does not contain.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String action = intent.getAction();
            if ("maher.albaqara.mp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String sFromUri = intent.getStringExtra("maher.albaqara.mp3.extra.FROM_URI");
                if (sFromUri != null && sFromUri.length() > 0 &&
                        service.cacheMap.contains(sFromUri)) {
                    String sToFile = intent.getStringExtra("maher.albaqara.mp3.extra.TO_PATH");
                    service.cacheMap.setStatus(sFromUri,
                            CacheStatus.DOWNLOADING);
                    service.broadcastDownloading(sFromUri, sToFile);
                }
            }
            // This is a separate if, not an else-if, but an action cannot equal both strings, so
            // at most one branch runs.
            if ("maher.albaqara.mp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String sFromUri = intent.getStringExtra("maher.albaqara.mp3.extra.FROM_URI");
                if (sFromUri != null && sFromUri.length() > 0 &&
                        service.cacheMap.contains(sFromUri)) {
                    String sToFile = intent.getStringExtra("maher.albaqara.mp3.extra.TO_PATH");
                    // The cached flag is set before the status becomes DOWNLOADED, so a listener
                    // reacting to the status sees the entry as cached.
                    service.cacheMap.setCached(sFromUri, true);
                    service.cacheMap.setStatus(sFromUri, CacheStatus.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra("maher.albaqara.mp3.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(sFromUri, sToFile, autoPlay);
                }
            } else if ("maher.albaqara.mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String sFromUri = intent.getStringExtra("maher.albaqara.mp3.extra.FROM_URI");
                if (sFromUri != null && sFromUri.length() > 0 &&
                        service.cacheMap.contains(sFromUri)) {
                    // A cancelled download only changes the status; nothing is re-sent.
                    service.cacheMap.setStatus(sFromUri, CacheStatus.CANCELLED);
                }
            } else if ("maher.albaqara.mp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String sFromUri = intent.getStringExtra("maher.albaqara.mp3.extra.FROM_URI");
                if (sFromUri != null && sFromUri.length() > 0 &&
                        service.cacheMap.contains(sFromUri)) {
                    // ERROR status is recorded before any error broadcast is sent.
                    service.cacheMap.setStatus(sFromUri, CacheStatus.ERROR);
                    String sErrorMessage = intent.getStringExtra("maher.albaqara.mp3.extra.ERROR_MESSAGE");
                    if (sErrorMessage != null && sErrorMessage.length() > 0)
                        service.broadcastErrorFor(sErrorMessage);
                    else
                        service.broadcastError();
                }
            }
        }
    }

    /**
     * Acts only on broadcasts for savingFile, so late results from an earlier save are ignored.
     * SAVED, CANCELLED and ERROR all end the save and start the pending load, so a failed save
     * still switches cache files.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String action = intent.getAction();
            if ("maher.albaqara.mp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String sFile = intent.getStringExtra("maher.albaqara.mp3.extra.FILENAME");
                // Example: savingFile "a.dat", pendingFile "b.dat"; SAVED for "a.dat" sends the
                // SAVED rebroadcast, clears the save state, then calls loadCache("b.dat").
                if (sFile != null && sFile.equals(service.savingFile)) {
                    service.broadcastSaved(sFile);
                    service.saving = false;
                    service.savingFile = "";
                    if (service.pendingFile != null && service.pendingFile.length() > 0) {
                        service.loadCache(service.pendingFile);
                        // loadCache has already cleared pendingFile when it started the load; this
                        // clears it when loadCache skipped.
                        service.pendingFile = "";
                    }
                }
            } else if ("maher.albaqara.mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String sFile = intent.getStringExtra("maher.albaqara.mp3.extra.FILENAME");
                if (sFile != null && sFile.equals(service.savingFile)) {
                    service.broadcastCancelled(sFile);
                    service.saving = false;
                    service.savingFile = "";
                    if (service.pendingFile != null && service.pendingFile.length() > 0) {
                        service.loadCache(service.pendingFile);
                        service.pendingFile = "";
                    }
                }
            } else if ("maher.albaqara.mp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String sFile = intent.getStringExtra("maher.albaqara.mp3.extra.FILENAME");
                if (sFile != null && sFile.equals(service.savingFile)) {
                    service.broadcastError();
                    service.saving = false;
                    service.savingFile = "";
                    if (service.pendingFile != null && service.pendingFile.length() > 0) {
                        service.loadCache(service.pendingFile);
                        service.pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Acts only on broadcasts for loadingFile. Only LOADED changes cacheFile and cacheMap;
     * CANCELLED and ERROR keep the current cache and just end the load.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String action = intent.getAction();
            if ("maher.albaqara.mp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String sFile = intent.getStringExtra("maher.albaqara.mp3.extra.FILENAME");
                if (sFile != null && sFile.equals(service.loadingFile)) {
                    service.cacheFile = sFile;
                    // The whole map is replaced by the parcelled one from the broadcast, and the
                    // previous map and its listener are dropped.
                    service.cacheMap = (AudioCacheMap)intent.getParcelableExtra("maher.albaqara.mp3.extra.AUDIO_CACHE");
                    if (sFile.equals(service.pendingFile))
                        service.pendingFile = "";
                    // The new map gets a LoaderReceiverCacheListener built from this receiver, not
                    // the ServiceCacheListener attached in onCreate.
                    service.cacheMap.setListener(new LoaderReceiverCacheListener(this));
                    service.broadcastLoaded(sFile);
                    // The loading state is cleared only after the map is installed and LOADED is
                    // re-sent.
                    service.loading = false;
                    service.loadingFile = "";
                }
            } else if ("maher.albaqara.mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String sFile = intent.getStringExtra("maher.albaqara.mp3.extra.FILENAME");
                if (sFile != null && sFile.equals(service.loadingFile)) {
                    service.broadcastCancelled(sFile);
                    service.loading = false;
                    service.loadingFile = "";
                }
            } else if ("maher.albaqara.mp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String sFile = intent.getStringExtra("maher.albaqara.mp3.extra.FILENAME");
                if (sFile != null && sFile.equals(service.loadingFile)) {
                    service.broadcastError();
                    service.loading = false;
                    service.loadingFile = "";
                }
            }
        }
    }
}
