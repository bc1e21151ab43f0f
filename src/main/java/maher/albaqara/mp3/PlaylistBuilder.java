package maher.albaqara.mp3;

import android.content.Context;

/**
 * Builds a Playlist. Given a context with setContext, build fills it from the four
 * Audio88182_track_* arrays; without one the playlist stays empty, for
 * Audio88182_PlaylistManager to fill.
 */
public class PlaylistBuilder {
    private Context context;
    private String fileName;
    private String tag;
    private PlaylistExpandMode expandMode = PlaylistExpandMode.AUTOMATIC;
    private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;

    // The context that fills the playlist is the one given to setContext.
    public PlaylistBuilder(Context context) {
    }

    public PlaylistBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public PlaylistBuilder setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public PlaylistBuilder setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public PlaylistBuilder setExpandMode(PlaylistExpandMode expandMode) {
        this.expandMode = expandMode;
        return this;
    }

    public PlaylistBuilder setShuffleMode(ShuffleMode shuffleMode) {
        this.shuffleMode = shuffleMode;
        return this;
    }

    public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    public Playlist build() {
        Playlist playlist = new Playlist(fileName, tag);
        playlist.setRepeatMode(repeatMode);
        playlist.setShuffleMode(shuffleMode);
        if (context != null && expandMode == PlaylistExpandMode.AUTOMATIC) {
            playlist.addFromArrays(context.getResources(), R.array.Audio88182_track_files,
                    R.array.Audio88182_track_titles, R.array.Audio88182_track_descriptions,
                    R.array.Audio88182_track_types);
        }
        return playlist;
    }
}
