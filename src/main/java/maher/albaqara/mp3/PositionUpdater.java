package maher.albaqara.mp3;

import android.view.View;
import android.widget.TextView;

/**
 * The paused position poll: shows the position, blinks the current time and polls again while
 * the service stays paused.
 */
public class PositionUpdater implements Runnable {
    final Audio88182 activity;

    public PositionUpdater(Audio88182 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        PositionPoller poller = activity.positionPoller;
        if (activity.audioService != null && activity.audioService.isPaused()) {
            activity.updateSeekBar();
            TextView timeView = activity.currentTimeView;
            if (timeView != null) {
                timeView.setVisibility(timeView.getVisibility() == View.VISIBLE
                        ? View.INVISIBLE : View.VISIBLE);
            }
            poller.handler.postDelayed(this, poller.intervalMillis);
        } else {
            poller.running = false;
        }
    }
}
