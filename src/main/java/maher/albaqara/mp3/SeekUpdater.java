package maher.albaqara.mp3;

/**
 * Moves the seek bar while playing: updateSeekBar posts this again a second later, and any other
 * pending run is dropped first so that only one chain goes on.
 */
public class SeekUpdater implements Runnable {
    final Audio88182 activity;

    public SeekUpdater(Audio88182 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.seekBar != null) {
            activity.seekBar.removeCallbacks(this);
        }
        activity.updateSeekBar();
    }
}
