/*
 * Repeat setting read from both the playlist and the audio service.
 */
package maher.albaqara.mp3;

public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
