package maher.albaqara.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results only when FILENAME matches loadingFile. Results for an earlier
 * or unknown file are ignored.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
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
                // The loaded map replaces the current one, dropping its entries and listener; a
                // new listener is attached below.
                service.cacheMap = (AudioCacheMap)intent.getParcelableExtra("maher.albaqara.mp3.extra.AUDIO_CACHE");
                if (sFile.equals(service.pendingFile))
                    service.pendingFile = "";
                service.cacheMap.setListener(new LoaderReceiverCacheListener(this));
                service.broadcastLoaded(sFile);
                // Cleared only after the LOADED broadcast, so a second load of this file is still
                // skipped while listeners react.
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
