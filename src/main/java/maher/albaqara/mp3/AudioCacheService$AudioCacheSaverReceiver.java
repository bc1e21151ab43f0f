package maher.albaqara.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver results for savingFile only. SAVED, CANCELLED and ERROR all end the save
 * and then start any pending load, so a queued switch of cache file happens even when the save
 * fails.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Get extra data included in the Intent
        String action = intent.getAction();
        if ("maher.albaqara.mp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String sFile = intent.getStringExtra("maher.albaqara.mp3.extra.FILENAME");
            if (sFile != null && sFile.equals(service.savingFile)) {
                service.broadcastSaved(sFile);
                service.saving = false;
                // Cleared before the pending load starts, so a later save of the same file is not
                // skipped as a duplicate.
                service.savingFile = "";
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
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
