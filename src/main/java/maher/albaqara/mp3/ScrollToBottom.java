package maher.albaqara.mp3;

import android.widget.ScrollView;

/**
 * Scrolls the track info dialog back to the position it had before the activity was recreated.
 */
public class ScrollToBottom implements Runnable {
    private final Audio88182 activity;
    private final ScrollView scrollView;

    public ScrollToBottom(Audio88182 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
