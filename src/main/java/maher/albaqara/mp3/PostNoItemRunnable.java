package maher.albaqara.mp3;

import android.widget.Toast;

/**
 * Closes the loading dialog when there was no item to get the track info of.
 */
public class PostNoItemRunnable implements Runnable {
    private final Audio88182 activity;

    public PostNoItemRunnable(Audio88182 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(Audio88182.LOADING_INFO_DIALOG);
        Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                .show();
    }
}
