/*
 * Drops the managed dialog so that the next show builds it anew, and clears showingTrackInfo to
 * match the screen.
 */
package maher.albaqara.mp3;

import android.content.DialogInterface;

/**
 * OK in the track info dialog closes it.
 */
public class InfoOkListener implements DialogInterface.OnClickListener {
    private final Audio88182 activity;

    public InfoOkListener(Audio88182 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.removeDialog(Audio88182.TRACK_INFO_DIALOG);
        activity.showingTrackInfo = false;
    }
}
