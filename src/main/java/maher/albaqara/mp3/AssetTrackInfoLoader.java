package maher.albaqara.mp3;

// SKELETON
public class AssetTrackInfoLoader extends TrackInfoLoader {
    public AssetTrackInfoLoader(LoadedTrackInfoCallback callback) { }
    protected String[] doInBackground(Object... params) { return null; }
}
