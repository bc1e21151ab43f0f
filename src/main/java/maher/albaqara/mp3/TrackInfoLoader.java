package maher.albaqara.mp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Gets the info of one track in the background and hands it to its callback on the UI thread.
 * A null result means the track could not be read.
 */
public abstract class TrackInfoLoader extends AsyncTask<Object, Void, String[]> {
    final TrackInfoCallback callback;

    TrackInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(String[] info) {
        if (info != null) {
            callback.onLoaded(info);
        } else {
            callback.onError();
        }
    }

    // Title, artist, album and year of the retriever's data source; null where a tag is missing
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
    }
}
