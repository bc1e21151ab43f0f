package maher.albaqara.mp3;

import android.widget.Toast;

/**
 * Closes the loading dialog and tells that the item's track info could not be read.
 */
public class PostErrorRunnable implements Runnable {
    private final Audio88182 activity;
    private final AudioItem item;

    public PostErrorRunnable(Audio88182 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(Audio88182.LOADING_INFO_DIALOG);
        String name = item.shouldShowUriOnly() ? item.getUri() : item.getTitle();
        Toast.makeText(activity, activity.getString(R.string.error_getting_track_info, name),
                Toast.LENGTH_LONG).show();
    }
}
