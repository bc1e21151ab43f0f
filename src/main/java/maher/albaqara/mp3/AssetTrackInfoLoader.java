/*
 * Gives TrackInfoLoader a way to read the tags of a track stored inside the app's assets, so the
 * retriever reads only that track's stretch of the underlying file, from its start offset for its
 * length.
 */
package maher.albaqara.mp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its file descriptor, which it closes.
 */
public class AssetTrackInfoLoader extends TrackInfoLoader {
    public AssetTrackInfoLoader(LoadedTrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected String[] doInBackground(Object... params) {
        AssetFileDescriptor afd = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength());
                return readTags(retriever);
            } finally {
                // Release and close run whether reading succeeds or fails, and a failure in either
                // is caught below, so the task returns null instead of throwing.
                retriever.release();
                afd.close();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
