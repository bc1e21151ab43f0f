package maher.albaqara.mp3;

// SKELETON
public class StreamTrackInfoLoader extends TrackInfoLoader {
    public StreamTrackInfoLoader(LoadedTrackInfoCallback callback) { }
    protected String[] doInBackground(Object... params) { return null; }
}
