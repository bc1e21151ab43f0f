package maher.albaqara.mp3;

// SKELETON
public class LoadedTrackInfoCallback extends TrackInfoCallback {
    public LoadedTrackInfoCallback(Audio88182 activity, AudioItem item) { super(activity, item); }
}
