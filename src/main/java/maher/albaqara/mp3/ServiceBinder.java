package maher.albaqara.mp3;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound client the service itself; AudioService and AudioCacheService both answer binds
 * with it.
 */
public class ServiceBinder extends Binder {
    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
