package maher.albaqara.mp3;

// SKELETON
public class TrackInfoCallback {
    public TrackInfoCallback(Audio88182 activity, AudioItem item) { }
}
