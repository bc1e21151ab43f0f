package maher.albaqara.mp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map of each start intent to its file in the app's files folder on a worker
 * thread, then broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String sFile = intent.getStringExtra("maher.albaqara.mp3.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("maher.albaqara.mp3.extra.AUDIO_CACHE");
        Intent broadcastIntent = new Intent("maher.albaqara.mp3.AudioCacheSaver.broadcast.SAVED");
        try {
            DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(openFileOutput(sFile, MODE_PRIVATE)));
            try {
                map.write(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            broadcastIntent.setAction("maher.albaqara.mp3.AudioCacheSaver.broadcast.ERROR");
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("maher.albaqara.mp3.extra.FILENAME", sFile);
        sendBroadcast(broadcastIntent);
    }
}
