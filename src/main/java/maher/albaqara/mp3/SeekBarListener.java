/*
 * Forwards seek bar changes to the activity's audio service once one is bound.
 */
package maher.albaqara.mp3;

import android.widget.SeekBar;

// Dragging the seek bar seeks the track
public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio88182 activity;

    public SeekBarListener(Audio88182 activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set by the program rather than the user is skipped, so only drags seek; nothing
        // happens while no service is bound.
        if (fromUser && activity.audioService != null) {
            activity.audioService.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
