package maher.albaqara.mp3;

/**
 * STREAM is a track of fixed length; LIVE is a station's stream, which has no end and no tags.
 */
public enum StreamType {
    STREAM, LIVE;

    public boolean isLive() {
        return this == LIVE;
    }
}
