/*
 * Plays the playlist that a bound client hands over with setPlaylist, driven by start intents.
 * startTrack takes the playlist's current item, resets the one reused MediaPlayer, points it at
 * the asset or URI and prepares it asynchronously. onPrepared then either starts the track or
 * holds it paused, according to autoPlay. When a track completes, the playlist advances or
 * playback stops, and any failure broadcasts ERROR and stops. Every state change goes through
 * setState, which copies the state into the playlist and broadcasts it.
 */
package maher.albaqara.mp3;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the bound playlist with MediaPlayer: assets from the playlist's folder, other URIs
 * directly. Clients start it with the play, pause, stop, previous and next actions and follow it
 * through its broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String ACTION_PLAY = "maher.albaqara.mp3.audio.action.PLAY";
    private static final String ACTION_PAUSE = "maher.albaqara.mp3.audio.action.PAUSE";
    private static final String ACTION_STOP = "maher.albaqara.mp3.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "maher.albaqara.mp3.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "maher.albaqara.mp3.audio.action.NEXT";

    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * getPosition, getDuration and seekTo touch the player only in Playing or Paused, the states
     * in which a track has been prepared.
     */
    private PlayerState state = PlayerState.Stopped;
    // Whether a track starts as soon as it is prepared; play sets it, pause clears it
    private boolean autoPlay;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // With no index extra the index is -1, which play treats as invalid and replaces with
            // the first track in play order.
            play(intent.getIntExtra("maher.albaqara.mp3.extra.TRACK_INDEX", -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            startTrack();
        } else if (ACTION_NEXT.equals(action) && playlist != null
                && playlist.advance(NextTrigger.MANUAL)) {
            startTrack();
        }
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    // A paused track resumes; otherwise the track at index starts, or the first in play order
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // The paused track resumes only when the requested index holds the same item object.
        // Paused on track 3, play(3) resumes where it stopped, while play(4) starts track 4 from
        // the beginning.
        if (state == PlayerState.Paused && currentItem != null
                && currentItem == playlist.getItem(index)) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            if (!playlist.isValidIndex(index)) {
                playlist.setCurrentIndex(-1);
                playlist.advance(NextTrigger.MANUAL);
            } else {
                playlist.setCurrentIndex(index);
            }
            startTrack();
        }
    }

    private void startTrack() {
        currentItem = playlist.getItem(playlist.getCurrentIndex());
        // An index with no item leaves the player and the state as they were.
        if (currentItem == null) {
            return;
        }
        prepareForPlayback();
        // reset returns a reused player to its idle state, the only state in which setDataSource
        // is allowed.
        player.reset();
        // Set before preparing. A pause that arrives while Preparing clears it, so onPrepared
        // holds the track as Paused instead of starting it.
        autoPlay = true;
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.getFolder();
                AssetFileDescriptor afd = getAssets().openFd(
                        (folder.length() > 0 ? folder + "/" : "") + currentItem.getUri());
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength());
                afd.close();
            } else {
                player.setDataSource(currentItem.getUri());
            }
            // The state and the track broadcasts go out before prepareAsync, so clients show the
            // new track before onPrepared or onError can fire.
            setState(PlayerState.Preparing);
            Intent intent = newBroadcast("TRACK_CHANGED");
            intent.putExtra("maher.albaqara.mp3.extra.TRACK_INDEX", playlist.getCurrentIndex());
            sendBroadcast(intent);
            intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
            intent.putExtra("maher.albaqara.mp3.extra.NOW_PLAYING_TEXT", getTrackTitle());
            sendBroadcast(intent);
            // Returns at once; onPrepared or onError follows later on the player's callback.
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        } catch (RuntimeException e) {
            fail();
        }
    }

    private void pause() {
        // Cleared even when nothing is playing yet, which is how a pause during Preparing takes
        // effect.
        autoPlay = false;
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        if (player != null) {
            // The player is null if no track has been started yet, and then only the state
            // changes.
            player.reset();
        }
        setState(PlayerState.Stopped);
    }

    private void fail() {
        Intent intent = newBroadcast("ERROR");
        // The message is built from the current title. stop then sends STATE_CHANGED with Stopped
        // before the ERROR broadcast goes out.
        intent.putExtra("maher.albaqara.mp3.extra.ERROR_MESSAGE",
                getString(R.string.error_playing_track, getTrackTitle()));
        stop();
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (autoPlay) {
            mp.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When advance reports no next track, for example at the end of the list, playback stops.
        if (playlist != null && playlist.advance(NextTrigger.TRACK_ENDED)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Copying the state into the playlist lets its holders see it without listening for
            // broadcasts.
            playlist.setPlayerState(newState);
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra("maher.albaqara.mp3.extra.STATE", newState.name());
        intent.putExtra("maher.albaqara.mp3.extra.PLAYER_TYPE", 0);
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent("maher.albaqara.mp3.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    // Makes sure there is a player to hand a track to
    public void prepareForPlayback() {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
    }

    public void seekTo(int millis) {
        // In any other state the seek is dropped and no POSITION_CHANGED is sent.
        if (state == PlayerState.Playing || state == PlayerState.Paused) {
            player.seekTo(millis);
            Intent intent = newBroadcast("POSITION_CHANGED");
            intent.putExtra("maher.albaqara.mp3.extra.SEEK_POSITION", millis);
            sendBroadcast(intent);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlayerState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    // The current track's title, or its URI when it has none
    public String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.shouldShowUriOnly() ? currentItem.getUri() : currentItem.getTitle();
    }

    public boolean hasTrack() {
        return state != PlayerState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    // Milliseconds into the track, -1 when no track is prepared
    public int getPosition() {
        // Stopped or Preparing gives -1, because the player has no prepared track to ask.
        return (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return (isPlaying() || isPaused()) ? player.getDuration() : -1;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public RepeatMode getRepeatMode() {
        // Without a playlist the answers are OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return (playlist == null) ? RepeatMode.OFF : playlist.getRepeatMode();
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
    }

    public ShuffleMode getShuffleMode() {
        return (playlist == null) ? ShuffleMode.SEQUENTIAL : playlist.getShuffleMode();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
