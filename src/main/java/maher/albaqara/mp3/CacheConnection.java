package maher.albaqara.mp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Once bound, the cache service loads the default cache file, so the map lives across runs.
 */
public class CacheConnection implements ServiceConnection {
    final Audio88182 activity;

    public CacheConnection(Audio88182 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        activity.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        activity.cacheService.queueLoad("maher.albaqara.mp3_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.cacheService = null;
    }
}
