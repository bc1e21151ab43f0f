package maher.albaqara.mp3;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for the station's name and description (icy-name and
 * icy-description headers) and the title now playing (StreamTitle in the first metadata block,
 * which follows icy-metaint bytes of audio). The result holds one line: the parts found, joined.
 */
public class RemoteTrackInfoLoader extends TrackInfoLoader {
    public RemoteTrackInfoLoader(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected String[] doInBackground(Object... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL((String) params[0])
                    .openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            try {
                // Connecting throws for a server that cannot be reached or answers an error
                InputStream stream = connection.getInputStream();
                String name = connection.getHeaderField("icy-name");
                String description = connection.getHeaderField("icy-description");
                String title = null;
                int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
                if (metaInt > 0) {
                    DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
                    in.readFully(new byte[metaInt]);
                    byte[] block = new byte[in.readUnsignedByte() * 16];
                    in.readFully(block);
                    String metadata = new String(block, "UTF-8");
                    int start = metadata.indexOf("StreamTitle='");
                    if (start != -1) {
                        start += "StreamTitle='".length();
                        int end = metadata.indexOf("';", start);
                        title = metadata.substring(start, (end == -1) ? metadata.length() : end);
                    }
                }
                return new String[] { join(join(name, description), title) };
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static String join(String first, String second) {
        if (first == null || first.length() == 0) {
            return second;
        }
        if (second == null || second.length() == 0) {
            return first;
        }
        return first + " - " + second;
    }
}
