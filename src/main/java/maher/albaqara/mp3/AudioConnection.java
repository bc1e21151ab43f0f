/*
 * Hands the bound AudioService to the player screen: on connect it stores the service taken from
 * the binder, marks the screen both bound and connected and refreshes its seek bar; on disconnect
 * it drops the service and clears both flags.
 */
package maher.albaqara.mp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class AudioConnection implements ServiceConnection {
    final Audio88182 activity;

    public AudioConnection(Audio88182 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        activity.serviceConnected = true;
        activity.serviceBound = true;
        activity.updateSeekBar();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.audioService = null;
        activity.serviceConnected = false;
        activity.serviceBound = false;
    }
}
