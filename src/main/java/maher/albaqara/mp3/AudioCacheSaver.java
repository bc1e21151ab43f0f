package maher.albaqara.mp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be written
public class AudioCacheSaver extends Service {
    @Override
    public IBinder onBind(Intent intent) { return null; }
}
