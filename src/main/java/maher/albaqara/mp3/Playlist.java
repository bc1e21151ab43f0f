package maher.albaqara.mp3;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one playlist in list order, with a separate play order that shuffle reorders.
 * The current index is a list index; -1 means no current track.
 */
public class Playlist {
    static final String SAVED_PLAYLIST = "Audio88182_playlist.json";

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private final List<Integer> order = new ArrayList<Integer>();
    private final String fileName;
    private final String tag;
    private int currentIndex = -1;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    private PlayerState playerState = PlayerState.Stopped;

    public Playlist(String fileName, String tag) {
        this.fileName = fileName;
        this.tag = tag;
    }

    public static boolean hasSavedPlaylist(Context context) {
        return context.getFileStreamPath(SAVED_PLAYLIST).exists();
    }

    // Playlist keeps no state shared between instances, so there is nothing to reset.
    public static void reset() {
    }

    public final void add(AudioItem item) {
        order.add(items.size());
        items.add(item);
    }

    // Adds one item a row of the four arrays: files (URIs), titles, descriptions and stream types
    public final void addFromArrays(Resources resources, int filesId, int titlesId,
            int descriptionsId, int typesId) {
        String[] files = resources.getStringArray(filesId);
        String[] titles = resources.getStringArray(titlesId);
        String[] descriptions = resources.getStringArray(descriptionsId);
        String[] types = resources.getStringArray(typesId);
        for (int i = 0; i < files.length; i++) {
            add(new AudioItem(files[i], titles[i], descriptions[i], StreamType.valueOf(types[i]),
                    null, null, null));
        }
    }

    public final int size() {
        return items.size();
    }

    public final String getFileName() {
        return fileName;
    }

    public final String getTag() {
        return tag;
    }

    // The asset folder is the file name's directory: "Audio88182/playlist" gives "Audio88182"
    public final String getFolder() {
        int slash = (fileName == null) ? -1 : fileName.lastIndexOf('/');
        return (slash == -1) ? "" : fileName.substring(0, slash);
    }

    public final boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public final AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public final boolean isPlayableAt(int index) {
        return getItem(index) != null;
    }

    public final String getUriAt(int index) {
        AudioItem item = getItem(index);
        return (item == null) ? "" : item.getUri();
    }

    public final AudioItem getCurrentItemForShare() {
        return getItem(currentIndex);
    }

    public final int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public final int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public final int getCurrentIndex() {
        return currentIndex;
    }

    public final void setCurrentIndex(int index) {
        currentIndex = index;
    }

    // The same playlist: built from the same file for the same screen, whatever object holds it
    public final boolean matches(Playlist other) {
        return other != null && equal(fileName, other.fileName) && equal(tag, other.tag);
    }

    // The same tracks in the same order
    public final boolean equalsPlaylist(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.isSameTrack(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public final boolean isSameAs(Playlist other) {
        return this == other;
    }

    /**
     * Moves to the next track in play order. At a track's end ONE_TRACK keeps the current one;
     * past the last, ALL_TRACKS wraps to the first and OFF stays, returning false.
     */
    public final boolean advance(NextTrigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        if (trigger == NextTrigger.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    // Moves to the previous track in play order; before the first, ALL_TRACKS wraps to the last
    public final void previous() {
        if (!items.isEmpty()) {
            int position = order.indexOf(currentIndex) - 1;
            if (position < 0) {
                position = (repeatMode == RepeatMode.ALL_TRACKS) ? order.size() - 1 : 0;
            }
            currentIndex = order.get(position);
        }
    }

    // A new random play order; the current track stays current
    public final void shuffle() {
        Collections.shuffle(order);
    }

    public final RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public final void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public final ShuffleMode getShuffleMode() {
        return shuffleMode;
    }

    // Going back to SEQUENTIAL restores the list order
    public final void setShuffleMode(ShuffleMode shuffleMode) {
        this.shuffleMode = shuffleMode;
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
            Collections.sort(order);
        }
    }

    public final PlayerState getPlayerState() {
        return playerState;
    }

    public final void setPlayerState(PlayerState playerState) {
        this.playerState = playerState;
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
