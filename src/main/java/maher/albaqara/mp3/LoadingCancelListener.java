package maher.albaqara.mp3;

import android.content.DialogInterface;

/**
 * Cancelling the loading dialog stops the track info load. The loader is null when opening the
 * asset already failed.
 */
public class LoadingCancelListener implements DialogInterface.OnCancelListener {
    private final Audio88182 activity;

    public LoadingCancelListener(Audio88182 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (activity.trackInfoLoader != null) {
            activity.trackInfoLoader.cancel(true);
            activity.trackInfoLoader = null;
        }
        activity.pendingTrackInfoItem = null;
    }
}
