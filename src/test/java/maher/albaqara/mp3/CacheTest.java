/*
 * Runs AudioCacheService against a local HTTP server, driving it through the activity's context
 * menu and through intents, and checks files on disk, cache state and the broadcasts a receiver
 * writes into log. Each test gets a fresh server, Host and activity, and most steps wait in
 * Host.await, which delivers started intents and runs the main looper until a condition holds.
 */
package maher.albaqara.mp3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The download cache through the activity's context menu and AudioCacheService's intents. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * P prefixes every action and extra name used here; FILE is the cache file the service must
     * have loaded before a test starts, and the one SAVE_CACHE writes.
     */
    static final String P = "maher.albaqara.mp3.", FILE = "maher.albaqara.mp3_cache.dat";
    HttpServer server;
    Host host;
    Audio88182 activity;
    AudioCacheService cache;
    // AudioCache broadcasts as "ACTION uri-or-file-or-message [status]"
    final List<String> log = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; url() reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            // Paths containing slow stream 200 chunks of 1000 bytes 25 ms apart, about 5 seconds,
            // long enough to cancel mid-download; any other path gets exactly 1000 bytes.
            boolean slow = path.contains("slow");
            // Paths containing page claim text/html, which the cache must refuse despite the .mp3
            // name.
            x.getResponseHeaders().add("Content-Type", path.contains("page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 makes the response chunked with no Content-Length, so the client
            // cannot know the slow file's size in advance.
            x.sendResponseHeaders(200, slow ? 0 : 1000);
            try (OutputStream out = x.getResponseBody()) {
                for (int i = 0; i < (slow ? 200 : 1); i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    if (slow) Thread.sleep(25);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        host = new Host();
        activity = host.launch();
        // Waiting until cacheFile equals FILE makes sure the cache file has finished loading
        // before a test changes the cache.
        host.await(() -> activity.cacheService != null && FILE.equals(activity.cacheService.cacheFile));
        cache = activity.cacheService;
        IntentFilter filter = new IntentFilter();
        for (String a : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED SAVED ERROR".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String key = i.getStringExtra(P + "extra.FROM_URI");
                for (String x : new String[] {"FILENAME", "FILE"}) {
                    if (key == null) key = i.getStringExtra(P + "extra." + x);
                }
                // substring(40) cuts the 40-character prefix
                // maher.albaqara.mp3.AudioCache.broadcast., leaving e.g. DOWNLOADED; the key is
                // FROM_URI, else FILENAME, else FILE, and the status is appended when the intent
                // has one.
                log.add(i.getAction().substring(40) + " " + key
                        + (i.hasExtra(P + "extra.STATUS") ? " " + i.getStringExtra(P + "extra.STATUS") : ""));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // A fresh playlist of three URLs replaces the tracks from the arrays, so context-menu row
        // 0 is a.mp3, row 1 page.mp3 and row 2 slow.mp3.
        activity.playlist = new Playlist("Audio88182/playlist_516071_503402_88182", Audio88182.class.getName());
        for (String name : new String[] {"a.mp3", "page.mp3", "slow.mp3"}) {
            activity.playlist.add(new AudioItem(url(name), "t", "d", StreamType.STREAM, null, null, null));
        }
    }

    @After
    public void stop() {
        server.stop(0);
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Selects a context-menu action as if on a row: the group id picks the action (the tests use
     * 12 to download, 13 to cancel and 19 to delete) and the item id carries the row.
     */
    void menu(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    boolean logged(String entry) {
        return log.contains(entry);
    }

    @Test
    public void downloadsFindsInCacheSavesLoadsAndDeletes() {
        String u = url("a.mp3");
        menu(12, 0);
        host.await(() -> logged("DOWNLOADED " + u));
        String path = cache.getFilePath(u);
        assertTrue(path.startsWith(cache.getCacheDirectory() + "/"));
        assertEquals(1000, new File(path).length());
        // No temp file may be left behind after a finished download.
        assertFalse(new File(cache.getTempPath(u)).exists());
        assertTrue(cache.isCached(u));
        assertTrue(logged("DOWNLOADING " + u));
        // A second download request for the same URL must be answered with ALREADY_IN_CACHE.
        menu(12, 0);
        host.await(() -> logged("ALREADY_IN_CACHE " + u));

        // Saved by the SAVE_CACHE intent, loaded back by a new service instance
        host.app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.await(() -> logged("SAVED " + FILE));
        // A service built outside Host shares the app's files, so it can load what the first one
        // saved and must map u to the same path.
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        other.queueLoad(FILE);
        host.await(() -> FILE.equals(other.cacheFile));
        assertTrue(other.isCached(u));
        assertEquals(path, other.getFilePath(u));
        assertEquals(CacheStatus.READY, other.getStatus(u));

        menu(19, 0);
        host.await(() -> logged("DELETED " + u));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(u));
        // Each STATUS_CHANGE entry for u gives its last word, the status, in the order the
        // broadcasts arrived.
        List<String> statuses = new ArrayList<>();
        for (String e : log) {
            if (e.startsWith("STATUS_CHANGE " + u)) statuses.add(e.substring(e.lastIndexOf(' ') + 1));
        }
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED, READY, READY]", statuses.toString());
    }

    @Test
    public void refusesHtmlCancelsAndNeedsNetwork() {
        String page = url("page.mp3"), slow = url("slow.mp3");
        menu(12, 1);
        // The refused page must end in ERROR, with the content type named in the log and nothing
        // left on disk.
        host.await(() -> cache.getStatus(page) == CacheStatus.ERROR);
        assertTrue(log.toString().contains("ERROR Unacceptable content type: text/html"));
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertFalse(cache.isCached(page));

        menu(12, 2);
        // Cancelling is only tried once bytes are flowing, which the slow server keeps up for
        // seconds.
        host.await(() -> cache.getStatus(slow) == CacheStatus.DOWNLOADING);
        menu(13, 2);
        host.await(() -> cache.getStatus(slow) == CacheStatus.CANCELLED);
        // A cancelled download leaves neither its temp file nor a final file.
        assertFalse(new File(cache.getTempPath(slow)).exists());
        assertFalse(new File(cache.getFilePath(slow)).exists());

        // With no active network, download must refuse at once: it returns false, adds no entry
        // and starts no service.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String other = url("b.mp3");
        assertFalse(cache.download(other, false, false));
        assertFalse(cache.contains(other));
        assertNull(shadowOf(host.app).peekNextStartedService());
    }
}
