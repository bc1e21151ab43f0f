package maher.albaqara.mp3;

/**
 * What Audio88182_PlaylistManager did last. The name travels in the STATUS extra.
 */
public enum PlaylistStatus {
    NONE, LOADED, NOT_LOADED, EXPANDED, ERROR_EXPANDING, SAVED, ERROR_SAVING
}
