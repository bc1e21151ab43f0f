/*
 * Drives the player screen through its list, buttons, seek bar, options menu and context menu, and
 * checks the shown title, times and button visibility against the audio service's state. Each test
 * starts from a screen launched by Host in start(). The helpers click views, tap list rows and
 * advance the main looper clock, then call host.settle or host.await so the service and the views
 * catch up before any assertion. The tests cover a full play, pause, seek, skip and stop pass, the
 * context menu groups, the three repeat modes at track end, and a data source that fails to open.
 */
package maher.albaqara.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Host launches the screen and gives await, settle and the activity controller; start makes a
     * new one for each test.
     */
    private Host host;
    private Audio88182 activity;

    @Before
    public void start() throws Exception {
        host = new Host();
        activity = host.launch();
    }

    /**
     * Reads the text of a TextView on the current activity, so after recreation the activity field
     * must be reassigned first, as the last test does.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Blocks until the service reports the given state, so assertions don't run ahead of
     * asynchronous playback changes.
     */
    private void awaitState(PlayerState state) {
        host.await(() -> activity.audioService.getState() == state);
    }

    /**
     * Clicks the row at position row, passing the same value as its id, so tapRow(1) plays the
     * second entry, then waits for Playing.
     */
    private void tapRow(int row) {
        ListView list = activity.getListView();
        list.performItemClick(list.getChildAt(row), row, row);
        awaitState(PlayerState.Playing);
    }

    /**
     * Advances the main looper's clock by millis so that posted timers such as the position
     * updates fire, then lets the host settle.
     */
    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollowIt() {
        // Row 1 is the second track, whose length shows as 0:03; while it plays only the pause
        // button is visible.
        tapRow(1);
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // One second of looper time moves the elapsed time to 0:01.
        idleFor(1000);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        awaitState(PlayerState.Paused);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Half a second into the pause the elapsed time is hidden.
        idleFor(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the seek bar's listener directly with fromUser true: progress 2500 becomes a
        // position of 2500 ms, shown truncated as 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        host.settle();
        assertEquals(2500, activity.audioService.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.play);
        awaitState(PlayerState.Playing);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        // Next moves from Track 2 to Track 3; two prev clicks then step back through Track 2 to
        // Track 1.
        click(R.id.next);
        host.await(() -> "Track 3".equals(text(R.id.track_title)));
        click(R.id.prev);
        click(R.id.prev);
        host.await(() -> "Track 1".equals(text(R.id.track_title)));

        // Stop from the options menu clears the title and brings back the play button.
        shadowOf(activity).clickMenuItem(R.id.stop);
        awaitState(PlayerState.Stopped);
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    /**
     * Builds a context menu item whose group picks the action and whose item id picks the playlist
     * row, and hands it straight to onContextItemSelected.
     */
    private void select(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    @Test
    public void contextGroupsPlayPauseRestartAndStop() {
        select(14, 1); // PLAY
        awaitState(PlayerState.Playing);
        assertEquals("Track 2", text(R.id.track_title));
        select(15, 2); // CHOOSE_TRACK
        host.await(() -> "Track 3".equals(text(R.id.track_title)) && activity.audioService.isPlaying());
        select(16, 2); // PAUSE
        awaitState(PlayerState.Paused);
        // Sets a position and a cached progress for track3.wav first, so the restart can be seen
        // to reset both to 0.
        activity.audioService.seekTo(2000);
        activity.cacheService.setProgress("track3.wav", 50);
        select(18, 2); // PLAY_FROM_BEGINNING
        host.settle();
        assertEquals(0, activity.audioService.getPosition());
        assertEquals(0, activity.cacheService.getItem("track3.wav").progress);
        select(17, 2); // STOP
        awaitState(PlayerState.Stopped);
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        click(R.id.indicator_repeat_box); // ONE_TRACK
        tapRow(2);
        // Waiting a little past the track length lets the track end; under ONE_TRACK the third
        // track, index 2, plays again.
        idleFor(Host.TRACK_MILLIS + 100);
        assertEquals(2, activity.audioService.getPlaylist().getCurrentIndex());
        assertTrue(activity.audioService.isPlaying());

        click(R.id.indicator_repeat_box); // ALL_TRACKS
        // Under ALL_TRACKS the end of the last track wraps to index 0.
        idleFor(Host.TRACK_MILLIS + 100);
        assertEquals(0, activity.audioService.getPlaylist().getCurrentIndex());
        assertEquals("Track 1", text(R.id.track_title));

        click(R.id.indicator_repeat_box); // OFF
        // With repeat off, the end of the track stops playback and leaves the index on that track.
        tapRow(2);
        idleFor(Host.TRACK_MILLIS + 100);
        assertTrue(activity.audioService.isStopped());
        assertEquals(2, activity.audioService.getPlaylist().getCurrentIndex());
    }

    @Test
    public void failingDataSourceShowsTheErrorAcrossRecreation() {
        String uri = "http://localhost/broken.mp3";
        // Makes the shadow media player throw an IOException for this URI, so opening the track
        // fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("broken"));
        // Replaces the playlist and adapter with a single broken item, so row 0 is that item.
        activity.playlist = new Playlist("Audio88182/playlist_516071_503402_88182", Audio88182.class.getName());
        activity.playlist.add(new AudioItem(uri, "Broken", "", StreamType.STREAM, null, null, null));
        activity.getListView().setAdapter(new PlaylistAdapter(activity, activity.playlist));
        host.settle();
        ListView list = activity.getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.await(() -> text(R.id.track_title).equals("Could not play Broken"));
        assertTrue(activity.audioService.isStopped());
        // Recreates the activity; the error text must survive in the title of the new instance.
        activity = host.controller.recreate().get();
        host.settle();
        assertEquals("Could not play Broken", text(R.id.track_title));
    }
}
