/*
 * Runs in the background: MediaMetadataRetriever opens the URI string in params[0] and readTags
 * gives title, artist, album and year; an IOException or runtime exception returns null, which
 * onPostExecute hands to the callback's onError.
 */
package maher.albaqara.mp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset from its URI.
 */
public class StreamTrackInfoLoader extends TrackInfoLoader {
    public StreamTrackInfoLoader(LoadedTrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected String[] doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                retriever.setDataSource((String) params[0], new HashMap<String, String>());
                return readTags(retriever);
            } finally {
                // Released before returning, whether reading succeeded or not.
                retriever.release();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
