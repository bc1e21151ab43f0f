/*
 * AUTOMATIC, the only value, lets PlaylistBuilder fill playlists from resource arrays.
 */
package maher.albaqara.mp3;

public enum PlaylistExpandMode {
    AUTOMATIC
}
