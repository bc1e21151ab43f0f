/*
 * Checks how the playlist service loads, expands and saves the playlist file in the app's files
 * directory. Each test writes that file with a chosen content and age, then launches the screen or
 * sends the service intents directly. Progress is read through the service's static getters:
 * idle() means no load, expand or save is under way, and getStatus gives the last outcome. The
 * tests wait on those getters and on the number of list rows rather than on fixed delays, because
 * the work runs in the background.
 */
package maher.albaqara.mp3;

import static java.util.Arrays.asList;
import static maher.albaqara.mp3.Audio88182_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The saved playlist through Audio88182_PlaylistManager: a fresh file is loaded, a stale or
 * broken one falls back to the arrays and is saved again, Refresh expands again with the spinner.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String NAME = "Audio88182_playlist.json";
    /**
     * Written with single quotes for readability and turned into JSON by replacing them with
     * double quotes; the first item has artist and year tags, the second has none.
     */
    static final String SAVED = ("{'fileName':'Audio88182/playlist_516071_503402_88182',"
            + "'tag':'maher.albaqara.mp3.Audio88182','currentIndex':0,'repeatMode':'OFF',"
            + "'shuffleMode':'SEQUENTIAL','items':[{'uri':'track2.wav','title':'Saved A',"
            + "'description':'a','type':'STREAM','tags':{'artist':'Ann','year':'1999'}},"
            + "{'uri':'track3.wav','title':'Saved B','type':'STREAM','tags':{}}]}").replace('\'', '"');
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000.
     */
    static final long DAY = 86400000L;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The file NAME in the app's private files directory, which the requests below point the
     * service at.
     */
    final File file = app.getFileStreamPath(NAME);

    /**
     * Writes the text and backdates the file's modification time by age, so that age 2 * DAY makes
     * the file two days old.
     */
    void save(String text, long age) throws Exception {
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        file.setLastModified(System.currentTimeMillis() - age);
    }

    boolean idle() {
        return !isLoading(app) && !isExpanding(app) && !isSaving(app);
    }

    /**
     * Titles of the rows the list adapter holds; an activity with no adapter yet gives an empty
     * list.
     */
    static List<String> titles(Audio88182 activity) {
        ListAdapter adapter = activity.getListView().getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    // The list shows the arrays' tracks, and the file was written again with them
    void assertArrays(Audio88182 activity) throws Exception {
        List<String> tracks = asList("Track 1", "Track 2", "Track 3");
        assertEquals(tracks, titles(activity));
        JSONArray items = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"))
                .getJSONArray("items");
        for (int i = 0; i < tracks.size(); i++) {
            assertEquals(tracks.get(i), items.getJSONObject(i).getString("title"));
        }
        // A file that save backdated counts as rewritten only if its modification time is now less
        // than a day old.
        assertTrue(System.currentTimeMillis() - file.lastModified() < DAY);
    }

    // Waits for the saved status and for the rows that the list must show
    Audio88182 launchAndSettle(Host host, int rows) throws Exception {
        Audio88182 activity = host.launch();
        host.await(() -> idle() && getStatus(app) == PlaylistStatus.SAVED
                && titles(activity).size() == rows);
        return activity;
    }

    /**
     * Searches the view tree depth-first for the action bar's menu view and returns its refresh
     * item, or null when there is none.
     */
    static MenuItem refreshItem(View view) {
        if (view instanceof ActionMenuView) {
            return ((ActionMenuView) view).getMenu().findItem(R.id.refresh);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            MenuItem item = refreshItem(((ViewGroup) view).getChildAt(i));
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    /**
     * An explicit intent to the service with an action such as LOAD or EXPAND, carrying the test's
     * file name.
     */
    Intent request(String action) {
        return new Intent("maher.albaqara.mp3.Audio88182.PlaylistManager.action." + action, null,
                app, Audio88182_PlaylistManager.class)
                .putExtra("maher.albaqara.mp3.PlaylistManager.extra.FILENAME", NAME);
    }

    @Test
    public void startLoadsAFreshSavedPlaylistAndSavesItAgain() throws Exception {
        save(SAVED, 0);
        Audio88182 activity = launchAndSettle(new Host(), 2);
        assertEquals(asList("Saved A", "Saved B"), titles(activity));
        // The loaded playlist keeps the file name and tag of the screen's own playlist.
        assertTrue(activity.playlist.matches(new Playlist("Audio88182/playlist_516071_503402_88182",
                Audio88182.class.getName())));
        JSONObject tags = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"))
                .getJSONArray("items").getJSONObject(0).getJSONObject("tags");
        assertEquals("Ann", tags.getString("artist"));
        assertEquals("1999", tags.getString("year"));
        // Tags the item lacks are left out of the saved file rather than written empty.
        assertFalse(tags.has("album"));
    }

    @Test
    public void staleFileFallsBackToTheArraysAndRestartLoadsWhatWasSaved() throws Exception {
        save(SAVED, 2 * DAY);
        Host host = new Host();
        // A max age of 0 (restoring track info) loads a file of any age
        app.startService(request("LOAD").putExtra(
                "maher.albaqara.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L));
        // With max age 0 the two-day-old file still loads: the status is LOADED and the playlist
        // has two items.
        host.await(this::idle);
        assertEquals(PlaylistStatus.LOADED, getStatus(app));
        assertEquals(2, takePlaylist().size());
        // takePlaylist hands the loaded playlist over once; a second call gets null.
        assertNull(takePlaylist());

        // Launching the screen on this stale file shows the three tracks of the arrays instead and
        // rewrites the file.
        Audio88182 activity = launchAndSettle(host, 3);
        assertArrays(activity);
        Playlist expanded = activity.playlist;
        // After a stop and restart the test waits until the playlist object is replaced, then
        // checks the reload equals what was saved.
        host.controller.pause().stop();
        host.await(this::idle);
        host.controller.restart().resume();
        host.await(() -> idle() && activity.playlist != expanded);
        assertTrue(activity.playlist.matches(expanded));
        assertTrue(activity.playlist.equalsPlaylist(expanded));
        assertArrays(activity);
    }

    @Test
    public void brokenFileFallsBackToTheArrays() throws Exception {
        save("not json", 0);
        assertArrays(launchAndSettle(new Host(), 3));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinner() throws Exception {
        save(SAVED, 0);
        Host host = new Host();
        Audio88182 activity = launchAndSettle(host, 2);
        assertEquals(2, titles(activity).size());
        View decor = activity.getWindow().getDecorView();
        // There is no spinner before refresh; the click sets an action view on the refresh item,
        // which is removed once the three rows are in.
        assertNull(refreshItem(decor).getActionView());
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertNotNull(refreshItem(decor).getActionView());
        host.await(() -> idle() && titles(activity).size() == 3);
        assertNull(refreshItem(decor).getActionView());
        assertArrays(activity);

        // An EXPAND whose arrays cannot be read answers ERROR_EXPANDING
        setPendingPlaylist(new Playlist(null, null));
        app.startService(request("EXPAND"));
        host.await(this::idle);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, getStatus(app));
        assertEquals(3, titles(activity).size());
    }
}
