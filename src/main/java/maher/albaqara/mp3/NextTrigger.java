package maher.albaqara.mp3;

/**
 * Why the playlist moves on: a user's next, or the end of a track, which follows the repeat mode.
 */
public enum NextTrigger {
    MANUAL, TRACK_ENDED
}
