/*
 * Drops the managed dialog so that the next show builds it anew, and clears showingTrackInfo to
 * match the screen.
 */
package maher.albaqara.mp3;

import android.content.DialogInterface;

/**
 * Back in the track info dialog closes it.
 */
public class InfoCancelListener implements DialogInterface.OnCancelListener {
    private final Audio88182 activity;

    public InfoCancelListener(Audio88182 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.removeDialog(Audio88182.TRACK_INFO_DIALOG);
        activity.showingTrackInfo = false;
    }
}
