package maher.albaqara.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Copies FileDownloader progress into the cache map and rebroadcasts it under the AudioCache
 * actions. URIs not in the map are ignored. cacheMap is used without a null check; onDestroy
 * unregisters this receiver before nulling the map.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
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
        // This starts a separate if, but the actions differ, so at most one branch runs per
        // broadcast.
        if ("maher.albaqara.mp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String sFromUri = intent.getStringExtra("maher.albaqara.mp3.extra.FROM_URI");
            if (sFromUri != null && sFromUri.length() > 0 &&
                    service.cacheMap.contains(sFromUri)) {
                String sToFile = intent.getStringExtra("maher.albaqara.mp3.extra.TO_PATH");
                // Marking the entry cached lets a later download() find the file on disk instead
                // of fetching it again.
                service.cacheMap.setCached(sFromUri, true);
                service.cacheMap.setStatus(sFromUri, CacheStatus.DOWNLOADED);
                boolean autoPlay = intent.getBooleanExtra("maher.albaqara.mp3.extra.AUTOPLAY", false);
                service.broadcastDownloaded(sFromUri, sToFile, autoPlay);
            }
        } else if ("maher.albaqara.mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String sFromUri = intent.getStringExtra("maher.albaqara.mp3.extra.FROM_URI");
            if (sFromUri != null && sFromUri.length() > 0 &&
                    service.cacheMap.contains(sFromUri)) {
                // Only the status changes; no AudioCache broadcast is sent for a cancel.
                service.cacheMap.setStatus(sFromUri, CacheStatus.CANCELLED);
            }
        } else if ("maher.albaqara.mp3.FileDownloader.broadcast.ERROR".equals(action)) {
            String sFromUri = intent.getStringExtra("maher.albaqara.mp3.extra.FROM_URI");
            if (sFromUri != null && sFromUri.length() > 0 &&
                    service.cacheMap.contains(sFromUri)) {
                service.cacheMap.setStatus(sFromUri, CacheStatus.ERROR);
                String sErrorMessage = intent.getStringExtra("maher.albaqara.mp3.extra.ERROR_MESSAGE");
                // A non-empty error message goes out in the FILE extra; otherwise FILE is empty.
                if (sErrorMessage != null && sErrorMessage.length() > 0)
                    service.broadcastErrorFor(sErrorMessage);
                else
                    service.broadcastError();
            }
        }
    }
}
