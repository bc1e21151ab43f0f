package maher.albaqara.mp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the cache map of the file named in each start intent on a worker thread and broadcasts
 * LOADED with the map, or ERROR. A file not yet written loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String sFile = intent.getStringExtra("maher.albaqara.mp3.extra.FILENAME");
        Intent broadcastIntent = new Intent("maher.albaqara.mp3.AudioCacheLoader.broadcast.LOADED");
        try {
            AudioCacheMap map = new AudioCacheMap();
            if (getFileStreamPath(sFile).exists()) {
                DataInputStream in = new DataInputStream(
                        new BufferedInputStream(openFileInput(sFile)));
                try {
                    map = AudioCacheMap.read(in);
                } finally {
                    in.close();
                }
            }
            broadcastIntent.putExtra("maher.albaqara.mp3.extra.AUDIO_CACHE", map);
        } catch (IOException e) {
            broadcastIntent.setAction("maher.albaqara.mp3.AudioCacheLoader.broadcast.ERROR");
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("maher.albaqara.mp3.extra.FILENAME", sFile);
        sendBroadcast(broadcastIntent);
    }
}
