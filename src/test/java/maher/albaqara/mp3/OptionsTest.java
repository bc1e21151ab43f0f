/*
 * Tests the player's options through Host. Shuffle and repeat, changed by the indicators and by
 * the menu, must agree across indicator icon, saved preference, playlist, bound AudioService and
 * menu check marks, and hold after the activity is recreated. Share, go to current track and about
 * are then tried on a saved playlist longer than the screen.
 */
package maher.albaqara.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    private Host host;
    private Audio88182 activity;

    @Before
    public void start() {
        host = new Host();
    }

    /**
     * getChildAt needs the index among laid-out children, hence subtracting the first visible
     * position, e.g. row 30 with the list scrolled to 30 is child 0; then waits until the service
     * plays.
     */
    private void playRow(int row) {
        ListView list = activity.getListView();
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
        host.await(() -> activity.audioService.isPlaying());
    }

    private void click(int id, String toast) {
        activity.findViewById(id).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /**
     * The drawable resource id the indicator shows now, as Robolectric recorded it.
     */
    private int icon(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads a mode from that preferences file, where it is stored under the enum constant's name.
     */
    private String pref(String key) {
        return activity.getSharedPreferences("maher.albaqara.mp3.AudioActivity", 0).getString(key, null);
    }

    /**
     * Depth-first search of the view tree for the first ActionMenuView; null when there is none.
     */
    private static ActionMenuView menuView(View view) {
        if (view instanceof ActionMenuView) {
            return (ActionMenuView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ActionMenuView found = menuView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Invalidating and settling rebuilds the options menu, so the check marks are read from the
     * menu as the activity prepares it now, not from an earlier copy.
     */
    private boolean checked(int submenu, int id) {
        activity.supportInvalidateOptionsMenu();
        host.settle();
        Menu menu = menuView(activity.getWindow().getDecorView()).getMenu();
        return menu.findItem(submenu).getSubMenu().findItem(id).isChecked();
    }

    /**
     * Share must start an ACTION_SEND activity; its text is returned for checking.
     */
    private String shareText() {
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shuffleAndRepeatReachIconPreferencePlaylistAndService() throws Exception {
        activity = host.launch();
        playRow(1);
        click(R.id.indicator_shuffle_box, "Shuffle is on");
        assertEquals(R.drawable.ic_indicator_shuffle_on, icon(R.id.indicator_shuffle));
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals(ShuffleMode.SHUFFLE, activity.audioService.getShuffleMode());
        // Turning shuffle on keeps the playing track current.
        assertEquals(1, activity.playlist.getCurrentIndex());
        assertTrue(checked(R.id.shuffle_mode, R.id.shuffle_mode_on));

        // Three taps cycle repeat from one track to all tracks and back to off, each tap with its
        // own toast.
        click(R.id.indicator_repeat_box, "Repeating the current track");
        assertEquals(R.drawable.ic_indicator_repeat_one, icon(R.id.indicator_repeat));
        click(R.id.indicator_repeat_box, "Repeating all tracks");
        assertEquals(RepeatMode.ALL_TRACKS, activity.audioService.getRepeatMode());
        click(R.id.indicator_repeat_box, "Repeat is off");
        assertEquals("OFF", pref("REPEAT_MODE"));

        // The menu items set a mode directly instead of cycling, and it must reach the playlist as
        // well as the service.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(RepeatMode.ALL_TRACKS, activity.audioService.getRepeatMode());
        assertEquals(ShuffleMode.SEQUENTIAL, activity.playlist.getShuffleMode());
        assertTrue(checked(R.id.repeat_mode, R.id.repeat_mode_all));
        assertTrue(checked(R.id.shuffle_mode, R.id.shuffle_mode_off));

        // After recreation the indicators and the playlist must still show repeat all and shuffle
        // off.
        activity = host.controller.recreate().get();
        host.settle();
        assertEquals(R.drawable.ic_indicator_repeat_all, icon(R.id.indicator_repeat));
        assertEquals(R.drawable.ic_indicator_shuffle_off, icon(R.id.indicator_shuffle));
        assertEquals(RepeatMode.ALL_TRACKS, activity.playlist.getRepeatMode());
    }

    @Test
    public void shareGoToCurrentTrackAndAbout() throws Exception {
        // A saved playlist longer than the screen
        JSONArray items = new JSONArray();
        // Every item names the same file with its own title, enough rows that the list cannot show
        // them all at once.
        for (int i = 1; i <= 40; i++) {
            items.put(new JSONObject().put("uri", "track1.wav").put("title", "Track " + i)
                    .put("type", "STREAM").put("tags", new JSONObject()));
        }
        // Saved under PlaylistManagerTest.NAME so the launch loads this playlist instead of the
        // arrays; a currentIndex of -1 leaves no track current, which the first share and go-to
        // checks rely on.
        Files.write(host.app.getFileStreamPath(PlaylistManagerTest.NAME).toPath(), new JSONObject()
                .put("fileName", "Audio88182/playlist_516071_503402_88182").put("tag", Audio88182.class.getName())
                .put("currentIndex", -1).put("repeatMode", "OFF").put("shuffleMode", "SEQUENTIAL")
                .put("items", items).toString().getBytes("UTF-8"));
        activity = host.launch();
        ListView list = activity.getListView();
        host.await(() -> list.getCount() == 40);
        // With nothing playing, the share text names the app.
        assertEquals("Listening to Al-Baqara MP3", shareText());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // Row 30 is scrolled into view first so playRow finds it among the laid-out children.
        list.setSelection(30);
        host.settle();
        playRow(30);
        // Row 30 holds Track 31, since titles count from 1.
        assertEquals("Listening to Track 31", shareText());
        list.setSelection(0);
        host.settle();
        // Counting toasts shows that going to the current track raised none once a track was
        // current; it only scrolled the list back to row 30.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        host.settle();
        assertEquals(30, list.getFirstVisiblePosition());
        assertEquals(toasts, ShadowToast.shownToastCount());

        shadowOf(activity).clickMenuItem(R.id.about);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("Al-Baqara MP3", shadowOf(about).getTitle().toString());
    }
}
