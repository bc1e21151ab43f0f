package maher.albaqara.mp3;

/**
 * State of AudioService's player. The name travels in the STATE extra of STATE_CHANGED.
 */
public enum PlayerState {
    Preparing, Playing, Paused, Stopped
}
