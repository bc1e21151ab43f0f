/*
 * Play order setting read from both the playlist and the service.
 */
package maher.albaqara.mp3;

public enum ShuffleMode {
    SEQUENTIAL, SHUFFLE
}
