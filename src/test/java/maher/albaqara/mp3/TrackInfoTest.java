/*
 * Opens the track info from the context menu and checks the dialog, filled from media metadata,
 * from a live stream's ICY headers and inline metadata, or from the playlist item. It also checks
 * the activity fields that follow the loading. The lookups run in the background, so info() waits
 * on a condition such as showingTrackInfo or a toast. A failure must end with a toast, no kept
 * dialog and no loader. Two tests recreate the activity, call showDialog by hand, and check that
 * the dialog still shows the right track.
 */
package maher.albaqara.mp3;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Track info from the context menu: asset tags, a live stream's server, failures, recreation.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Host host;
    private Audio88182 activity;

    @Before
    public void launch() throws Exception {
        host = new Host();
        activity = host.launch();
    }

    /**
     * Selects group 6 with the row as item id, which starts the info lookup for that row, then
     * waits for done.
     */
    private void info(int row, BooleanSupplier done) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        host.await(done);
    }

    /**
     * Replaces the screen's playlist with the given items, so the rows index into them.
     */
    private void playlist(AudioItem... items) {
        Playlist p = new Playlist("Audio88182/playlist_516071_503402_88182", Audio88182.class.getName());
        for (AudioItem i : items) {
            p.add(i);
        }
        activity.playlist = p;
    }

    // Robolectric's ShadowActivity keeps its own managed dialogs: removeDialog only forgets one
    private boolean kept(int id) {
        return shadowOf(activity).getDialogById(id) != null;
    }

    /**
     * Finds a view in the most recently shown dialog, not in the activity.
     */
    private static TextView view(int id) {
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static String text(int id) {
        return view(id).getText().toString();
    }

    @Test
    public void assetShowsItsOwnTags() throws Exception {
        AssetFileDescriptor afd = activity.getAssets().openFd("Audio88182/track1.wav");
        // The shadow retriever keys metadata by data source; this maps a file descriptor to
        // "asset@" plus its offset, so the asset the screen opens matches the source built below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
        // Only the start offset was needed, so the descriptor is closed.
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Maher");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2024");
        info(0, () -> activity.showingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone", text(R.id.title_text));
        assertEquals("Maher", text(R.id.artist_text));
        assertEquals("Tones", text(R.id.album_text));
        assertEquals("2024", text(R.id.year_text));
        // The description comes from the playlist item, not from the metadata.
        assertEquals("A tone of 440 Hz", text(R.id.description_text));
        assertEquals(View.GONE, view(R.id.shoutcast_text).getVisibility());
        // After a success the loading dialog is forgotten and the pending item cleared.
        assertFalse(kept(Audio88182.LOADING_INFO_DIALOG));
        assertNull(activity.pendingTrackInfoItem);
    }

    @Test
    public void liveStreamAsksItsServer() throws Exception {
        // A local HTTP server on a port the system picks answers every path with the stream
        // headers.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.getResponseHeaders().add("icy-name", "Radio");
            ex.getResponseHeaders().add("icy-description", "Talk");
            // Body of 8 audio bytes, one length byte and 32 bytes of metadata: in the ICY scheme
            // the length byte counts 16-byte blocks, so 2 means 32 bytes.
            byte[] body = new byte[8 + 1 + 32];
            // Only a request asking for inline metadata gets icy-metaint 8 and the StreamTitle
            // block right after the first 8 bytes; the rest of the block stays zero.
            if ("1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"))) {
                ex.getResponseHeaders().add("icy-metaint", "8");
                body[8] = 2;
                byte[] meta = "StreamTitle='News';".getBytes("UTF-8");
                System.arraycopy(meta, 0, body, 9, meta.length);
            }
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            playlist(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/", "Live",
                    "On air", StreamType.LIVE, null, null, null));
            info(0, () -> activity.showingTrackInfo);
        } finally {
            // The server is stopped once the dialog shows, before the assertions read it.
            server.stop(0);
        }
        // Name, description and stream title are joined with " - ".
        assertEquals("Radio - Talk - News", text(R.id.shoutcast_text));
        assertEquals("Live", text(R.id.title_text));
        assertEquals("On air", text(R.id.description_text));
        // The live item has no tags, so the artist row is hidden.
        assertEquals(View.GONE, view(R.id.artist_text).getVisibility());
    }

    @Test
    public void failuresShowTheErrorAndNoDialog() throws Exception {
        // Binds and then closes a socket to get a loopback port that nothing listens on, for the
        // third item.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        String uri = "http://127.0.0.1:9/broken.mp3";
        // The retriever is made to throw for the second item's URI.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri),
                new IllegalArgumentException());
        playlist(new AudioItem("missing.wav", "Gone", null, StreamType.STREAM, null, null, null),
                new AudioItem(uri, "Broken", null, StreamType.STREAM, null, null, null),
                new AudioItem("http://127.0.0.1:" + closed.getLocalPort() + "/", "Off air", null,
                        StreamType.LIVE, null, null, null));
        // Row 0 names a track that doesn't exist; the toast names it by its title.
        info(0, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Could not get the track info of Gone", ShadowToast.getTextOfLatestToast());
        assertFalse(kept(Audio88182.LOADING_INFO_DIALOG));
        // The waits check the end of the toast, which ends with the failing item's title.
        info(1, () -> ShadowToast.getTextOfLatestToast().endsWith("Broken"));
        info(2, () -> ShadowToast.getTextOfLatestToast().endsWith("Off air"));
        // After all three failures nothing is kept or showing, and the loader is gone.
        assertFalse(kept(Audio88182.LOADING_INFO_DIALOG));
        assertFalse(kept(Audio88182.TRACK_INFO_DIALOG));
        assertFalse(activity.showingTrackInfo);
        assertNull(activity.trackInfoLoader);
    }

    @Test
    public void recreationKeepsTheOpenDialogUntilOk() {
        // track2.wav has no tags: the item's title stands in
        info(1, () -> activity.showingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Recreation replaces the activity instance, so the field is set to the new one.
        host.controller.recreate();
        activity = host.controller.get();
        // The framework shows the open managed dialog again; ShadowActivity does not
        activity.showDialog(Audio88182.TRACK_INFO_DIALOG);
        host.settle();
        // The reshown dialog still holds the second row's title and description.
        assertEquals("Track 2", text(R.id.title_text));
        assertEquals("A tone of 554 Hz", text(R.id.description_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(kept(Audio88182.TRACK_INFO_DIALOG));
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void recreationWhileLoadingBeforeTheSavedPlaylistArrives() throws Exception {
        // Marks row 0 as pending, as if its info was still loading when the screen was recreated.
        activity.pendingTrackInfoItem = activity.playlist.getItem(0);
        // The recreated screen loads this file in the background
        Files.write(activity.getFileStreamPath(PlaylistManagerTest.NAME).toPath(),
                PlaylistManagerTest.SAVED.getBytes("UTF-8"));
        host.controller.recreate();
        activity = host.controller.get();
        // Right after recreation the playlist is still null, because the file loads in the
        // background.
        assertNull(activity.playlist);
        // The framework prepares the restored loading dialog at once
        activity.showDialog(Audio88182.LOADING_INFO_DIALOG);
        host.await(() -> activity.showingTrackInfo);
        // The dialog shows the pending item, Track 1, not Saved A, which is the file's first item.
        assertEquals("Track 1", text(R.id.title_text));
        assertEquals("A tone of 440 Hz", text(R.id.description_text));
    }
}
