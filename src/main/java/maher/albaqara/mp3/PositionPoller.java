package maher.albaqara.mp3;

import android.os.Handler;

/**
 * Runs its task every intervalMillis while playback is paused. Audio88182 posts and removes the
 * task and keeps running up to date.
 */
public class PositionPoller {
    final Handler handler = new Handler();
    final Runnable task;
    final long intervalMillis = 500;
    boolean running;

    public PositionPoller(Runnable task) {
        this.task = task;
    }
}
