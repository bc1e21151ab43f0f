/*
 * Exercises the context menu actions that copy a track to external storage and make it a default
 * sound, and the share action, all through onContextItemSelected. Groups 1 to 3 start the ringtone
 * service. Its outcome is read from the broadcasts it sends, and the media store entry it made the
 * default is queried back. Refusals show as a toast with no service started, and group 4 starts an
 * ACTION_SEND activity. Each test launches a fresh screen with external storage mounted.
 */
package maher.albaqara.mp3;

import static android.media.RingtoneManager.getActualDefaultRingtoneUri;
import static org.junit.Assert.*;
import static maher.albaqara.mp3.StreamType.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Context menu: set a track as ringtone, notification or alarm sound, and share a track. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of the actions of the service's broadcasts; broadcasts() keeps only these.
     */
    private static final String SERVICE = "maher.albaqara.mp3.SetRingtoneService.";
    private final Host host = new Host();
    private Audio88182 activity;

    @Before
    public void launch() throws Exception {
        // The host's MIME table lacks wav, which Android's has
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        activity = host.launch();
        // Storage is mounted after launch; a test that needs it unmounted changes it itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void select(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /**
     * Replaces the screen's playlist with the given items, so the context menu rows index into
     * them.
     */
    private void playlist(AudioItem... items) {
        activity.playlist = new Playlist("Audio88182/playlist_516071_503402_88182", Audio88182.class.getName());
        for (AudioItem item : items) {
            activity.playlist.add(item);
        }
    }

    private static AudioItem item(String uri, StreamType type, String... tags) {
        // Pads the tags to three with null, so item(uri, STREAM) has no tags and any missing
        // trailing tags are null.
        tags = java.util.Arrays.copyOf(tags, 3);
        return new AudioItem(uri, "T", null, type, tags[0], tags[1], tags[2]);
    }

    // Waits for the service's n-th broadcast and gives its action
    private String result(int n) {
        // n counts from 1: result(2) waits for a second broadcast and returns its action.
        host.await(() -> broadcasts().size() >= n);
        return broadcasts().get(n - 1).getAction();
    }

    private List<Intent> broadcasts() {
        return shadowOf(host.app).getBroadcastIntents().stream()
                .filter(i -> i.getAction().startsWith(SERVICE)).toList();
    }

    // The default entry of a type: its file, title and kind flags
    private Cursor entry(int type) {
        // Asks the content resolver for the actual default sound URI of the type, and fails the
        // test if that entry has no row.
        Cursor entry = activity.getContentResolver().query(getActualDefaultRingtoneUri(activity, type),
                new String[] {"_data", "title", "is_ringtone", "is_notification", "is_alarm"}, null, null, null);
        assertTrue(entry.moveToFirst());
        return entry;
    }

    @Test
    public void eachTypeCopiesTheTrackAndMakesItsEntryTheDefault() throws Exception {
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        byte[] track = activity.getAssets().open("Audio88182/track2.wav").readAllBytes();
        // Group g sets the kind with RingtoneManager type 1 << (g - 1), that is 1 ringtone, 2
        // notification and 4 alarm, each copied into the matching external directory.
        for (int g = 1; g <= 3; g++) {
            select(g, 1);
            // Each group sends one broadcast, so the g-th result belongs to this pass.
            assertEquals(SERVICE + "RINGTONE_SET", result(g));
            Cursor entry = entry(1 << (g - 1));
            File copy = new File(entry.getString(0));
            assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[g - 1]), copy.getParentFile());
            assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
            assertEquals("Track 2", entry.getString(1));
            // Flag columns 2 to 4 mark the kind: only the one for this group is 1, so for g = 2 it
            // is the is_notification column.
            for (int k = 0; k < 3; k++) {
                assertEquals(k == g - 1 ? 1 : 0, entry.getInt(2 + k));
            }
        }
    }

    @Test
    public void aUrlIsCopiedAndAMissingTrackIsAnError() throws Exception {
        File source = File.createTempFile("tone", ".wav");
        Files.write(source.toPath(), new byte[] {1, 2, 3});
        // A file URI of a temporary file is set as alarm sound from row 0; row 1 names a track
        // that doesn't exist.
        playlist(item(source.toURI().toString(), STREAM), item("missing.wav", STREAM));
        select(3, 0);
        assertEquals(SERVICE + "RINGTONE_SET", result(1));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(entry(4).getString(0)).toPath()));
        select(2, 1);
        // The missing track ends in ERROR as the second broadcast.
        assertEquals(SERVICE + "ERROR", result(2));
    }

    /**
     * Selects row 0 in the group and expects the given toast and no started service.
     */
    private void refused(int group, String toast) {
        select(group, 0);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void refusesLiveStreamsNoStorageAndRingtonesWithoutAPhone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        refused(2, "No external storage to set the notification sound");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        refused(1, "This device has no phone for a ringtone");
        // Without a phone the alarm sound is still allowed and starts the service, which is then
        // cleared for the next check.
        select(3, 0);
        assertNotNull(shadowOf(host.app).peekNextStartedService());
        shadowOf(host.app).clearStartedServices();
        // A LIVE item is refused as alarm sound even with storage mounted.
        playlist(item("http://127.0.0.1/live", LIVE));
        refused(3, "A live stream cannot be set as alarm sound");
    }

    @Test
    public void sharesTheTrackWithItsTags() {
        playlist(item("a.mp3", STREAM, "Album", "Artist", "2001"), item("b.mp3", STREAM, null, "Artist", "2001"),
                item("c.mp3", STREAM));
        // Present tags follow the title in parentheses, joined by ", "; a null tag is skipped, and
        // an item with no tags gives only the title.
        String[] texts = {"T (Album, Artist, 2001)", "T (Artist, 2001)", "T"};
        for (int row = 0; row < 3; row++) {
            select(4, row);
            Intent share = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("Listening to " + texts[row], share.getStringExtra(Intent.EXTRA_TEXT));
        }
    }
}
