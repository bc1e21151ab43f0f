package maher.albaqara.mp3;

// SKELETON
public class RemoteTrackInfoLoader extends TrackInfoLoader {
    public RemoteTrackInfoLoader(TrackInfoCallback callback) { }
    protected String[] doInBackground(Object... params) { return null; }
}
