/*
 * Runs playlist file work in the order requests arrive. Each request passes through onStartCommand
 * on the main thread, where begin counts it and queues any pending playlist, and then through
 * onHandleIntent on the worker thread. There the request takes its playlist from the queue, does
 * the work and calls finish, which lowers the count and records the status and result, before it
 * broadcasts. All static state is shared between those two threads and is reached only through
 * synchronized static methods. A caller must call setPendingPlaylist just before each EXPAND or
 * SAVE start, because begin claims whatever is pending at that moment.
 */
package maher.albaqara.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * Loads, expands and saves the playlist file off the main thread, one request at a time, and
 * answers each with a broadcast. EXPAND and SAVE work on the playlist handed over with
 * setPendingPlaylist before the request starts; LOAD and EXPAND leave their playlist for
 * takePlaylist.
 */
public class Audio88182_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "maher.albaqara.mp3.Audio88182.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "maher.albaqara.mp3.Audio88182.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "maher.albaqara.mp3.Audio88182.PlaylistManager.action.SAVE";

    /**
     * A single slot, so a second setPendingPlaylist made before its start request reaches begin
     * replaces the first.
     */
    private static Playlist pending;
    // Requests of each kind queued or running, the playlists they took along, and the last result
    private static int loading;
    private static int expanding;
    private static int saving;
    /**
     * First in, first out, like the service's request queue: begin adds one entry per EXPAND or
     * SAVE, and handling removes one, so the nth EXPAND or SAVE queued gets the nth playlist
     * queued. LOAD neither adds nor removes.
     */
    private static final LinkedList<Playlist> playlists = new LinkedList<Playlist>();
    private static PlaylistStatus status = PlaylistStatus.NONE;
    private static Playlist result;

    public Audio88182_PlaylistManager() {
        super("Audio88182_PlaylistManager");
    }

    public static synchronized void setPendingPlaylist(Playlist playlist) {
        pending = playlist;
    }

    // The playlist of the last LOAD or EXPAND, handed over once
    public static synchronized Playlist takePlaylist() {
        Playlist playlist = result;
        result = null;
        return playlist;
    }

    public static synchronized boolean isLoading(Context context) {
        // True from the moment a LOAD is queued, not only while it runs, because the count rises
        // in onStartCommand.
        return loading > 0;
    }

    public static synchronized boolean isExpanding(Context context) {
        return expanding > 0;
    }

    public static synchronized boolean isSaving(Context context) {
        return saving > 0;
    }

    public static synchronized PlaylistStatus getStatus(Context context) {
        return status;
    }

    /**
     * Any action other than LOAD or EXPAND counts as a save, including a null action.
     */
    private static synchronized void count(String action, int step) {
        if (ACTION_LOAD.equals(action)) {
            loading += step;
        } else if (ACTION_EXPAND.equals(action)) {
            expanding += step;
        } else {
            saving += step;
        }
    }

    // EXPAND and SAVE take the pending playlist along, in the order they are queued
    private static synchronized void begin(String action) {
        count(action, 1);
        if (!ACTION_LOAD.equals(action)) {
            playlists.add(pending);
            pending = null;
        }
    }

    private static synchronized Playlist nextPlaylist() {
        return playlists.removeFirst();
    }

    // SAVE leaves the result of the last LOAD or EXPAND in place
    private static synchronized void finish(String action, PlaylistStatus newStatus,
            Playlist newResult) {
        // Called before each answer broadcast, so a receiver that asks getStatus or takePlaylist
        // already sees this request's outcome.
        count(action, -1);
        status = newStatus;
        if (!ACTION_SAVE.equals(action)) {
            result = newResult;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // begin runs before super queues the intent, so the counters and the playlist queue
        // include this request before the worker can reach it.
        begin(intent.getAction());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        String fileName = intent.getStringExtra("maher.albaqara.mp3.PlaylistManager.extra.FILENAME");
        if (ACTION_LOAD.equals(action)) {
            // Without the extra the max age is 0, which accepts a file of any age.
            load(fileName, intent.getLongExtra(
                    "maher.albaqara.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
        } else if (ACTION_EXPAND.equals(action)) {
            expand(intent, fileName, nextPlaylist());
        } else {
            Playlist playlist = nextPlaylist();
            // With no playlist set before the SAVE was started, nothing is written and the outcome
            // is ERROR_SAVING.
            boolean saved = playlist != null && write(this, fileName, playlist);
            finish(action, saved ? PlaylistStatus.SAVED : PlaylistStatus.ERROR_SAVING, null);
            answerSaved(saved);
        }
    }

    // A max age of 0 or less means any age
    private void load(String fileName, long maxAgeMillis) {
        // lastModified gives 0 for a missing file, so its age is very large and any positive max
        // age rejects it. With a max age of 3600000 and a file written two hours ago, the age is
        // about 7200000, which exceeds the max, so the result is NOT_LOADED.
        long age = System.currentTimeMillis() - getFileStreamPath(fileName).lastModified();
        if (maxAgeMillis <= 0 || age <= maxAgeMillis) {
            try {
                // read runs before finish, so if it throws, finish has not run yet and runs once
                // on the NOT_LOADED path below.
                finish(ACTION_LOAD, PlaylistStatus.LOADED, read(this, fileName));
                answer("maher.albaqara.mp3.Audio88182.PlaylistManager.broadcast.PLAYLIST_LOADED",
                        PlaylistStatus.LOADED);
                return;
            } catch (IOException | JSONException e) {
                // A missing or broken file is not loaded
            }
        }
        finish(ACTION_LOAD, PlaylistStatus.NOT_LOADED, null);
        answer("maher.albaqara.mp3.Audio88182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                PlaylistStatus.NOT_LOADED);
    }

    private void expand(Intent intent, String fileName, Playlist playlist) {
        try {
            // Only a missing resource is caught here; the outcome is then ERROR_EXPANDING with a
            // null result.
            playlist.addFromArrays(getResources(),
                    intent.getIntExtra("maher.albaqara.mp3.PlaylistManager.extra.FILES_RES_ID", 0),
                    intent.getIntExtra("maher.albaqara.mp3.PlaylistManager.extra.TITLES_RES_ID", 0),
                    intent.getIntExtra("maher.albaqara.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
                    intent.getIntExtra("maher.albaqara.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0));
        } catch (Resources.NotFoundException e) {
            finish(ACTION_EXPAND, PlaylistStatus.ERROR_EXPANDING, null);
            answer("maher.albaqara.mp3.Audio88182.PlaylistManager.broadcast.ERROR",
                    PlaylistStatus.ERROR_EXPANDING);
            return;
        }
        if (!intent.getBooleanExtra("maher.albaqara.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                false)) {
            finish(ACTION_EXPAND, PlaylistStatus.EXPANDED, playlist);
            answer("maher.albaqara.mp3.Audio88182.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                    PlaylistStatus.EXPANDED);
        } else {
            // The expanded playlist stays the result even if writing fails. PLAYLIST_EXPANDED goes
            // out first, then PLAYLIST_SAVED or ERROR.
            boolean saved = write(this, fileName, playlist);
            finish(ACTION_EXPAND, saved ? PlaylistStatus.SAVED : PlaylistStatus.ERROR_SAVING,
                    playlist);
            answer("maher.albaqara.mp3.Audio88182.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                    PlaylistStatus.EXPANDED);
            answerSaved(saved);
        }
    }

    private void answerSaved(boolean saved) {
        if (saved) {
            answer("maher.albaqara.mp3.Audio88182.PlaylistManager.broadcast.PLAYLIST_SAVED",
                    PlaylistStatus.SAVED);
        } else {
            answer("maher.albaqara.mp3.Audio88182.PlaylistManager.broadcast.ERROR",
                    PlaylistStatus.ERROR_SAVING);
        }
    }

    private void answer(String broadcast, PlaylistStatus status) {
        Intent intent = new Intent(broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, so receivers have to map the string back with
        // valueOf.
        intent.putExtra("maher.albaqara.mp3.PlaylistManager.extra.STATUS", status.name());
        sendBroadcast(intent);
    }

    private static boolean write(Context context, String fileName, Playlist playlist) {
        try {
            // The whole playlist is turned into bytes before the file is opened, so a JSON failure
            // returns false before the existing file is opened.
            byte[] bytes = toJson(playlist).toString().getBytes("UTF-8");
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException | JSONException e) {
            return false;
        }
    }

    private static Playlist read(Context context, String fileName)
            throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(fileName);
        try {
            // The file is read to the end in 8 KB blocks before any parsing, so a partial file
            // fails in the JSONObject constructor rather than midway through.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return fromJson(new JSONObject(bytes.toString("UTF-8")));
    }

    // Null values are left out, and read back as null
    private static JSONObject toJson(Playlist playlist) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            JSONObject tags = new JSONObject();
            tags.put("album", item.getAlbum());
            tags.put("artist", item.getArtist());
            tags.put("year", item.getYear());
            JSONObject json = new JSONObject();
            json.put("uri", item.getUri());
            json.put("title", item.getTitle());
            json.put("description", item.getDescription());
            // Stream type and both modes are stored as enum names, and fromJson reads them back
            // with valueOf.
            json.put("type", item.getStreamType().name());
            json.put("tags", tags);
            items.put(json);
        }
        JSONObject json = new JSONObject();
        json.put("fileName", playlist.getFileName());
        json.put("tag", playlist.getTag());
        json.put("currentIndex", playlist.getCurrentIndex());
        json.put("repeatMode", playlist.getRepeatMode().name());
        json.put("shuffleMode", playlist.getShuffleMode().name());
        json.put("items", items);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist(json.optString("fileName", null),
                json.optString("tag", null));
        // The items array, and each item's uri, type and tags, are required, as are currentIndex
        // and both modes. A missing one throws JSONException, which load reports as NOT_LOADED.
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject tags = item.getJSONObject("tags");
            playlist.add(new AudioItem(item.getString("uri"), item.optString("title", null),
                    item.optString("description", null), StreamType.valueOf(item.getString("type")),
                    tags.optString("album", null), tags.optString("artist", null),
                    tags.optString("year", null)));
        }
        // The index is set after the items are added, so it points into the loaded list.
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        playlist.setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode")));
        playlist.setShuffleMode(ShuffleMode.valueOf(json.getString("shuffleMode")));
        return playlist;
    }
}
