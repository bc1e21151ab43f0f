/*
 * Runs the list screen of an audio player: it shows a playlist, drives a bound audio service and
 * cache service, and keeps the on-screen controls in step with the service's broadcasts. onCreate
 * either builds the playlist from resources or asks the playlist manager service to load a saved
 * one; the result comes back through PlaylistManagerReceiver, which swaps in the playlist and
 * hands it to the audio service through syncWithAudioService. onStart binds both services and
 * registers the broadcast receivers, and onStop undoes each of these. Shuffle and repeat modes
 * live in shared preferences and are copied onto the playlist and the service. List rows map to
 * playlist indexes by adding playlistOffset.
 */
package maher.albaqara.mp3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio88182 extends SherlockListActivity implements View.OnClickListener {
	private static boolean sFirstLaunch = true;

	/**
	 * Static, so every instance of this activity resolves its action bar theme through the same
	 * helper object.
	 */
	private static ThemeHelper sThemeHelper = new ThemeHelper();

	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds each one and onPrepareDialog fills it
	 * before it is shown.
	 */
	private static final int ABOUT_DIALOG = 0;
	static final int TRACK_INFO_DIALOG = 2;
	static final int LOADING_INFO_DIALOG = 3;

	/**
	 * Name of the shared preferences file that holds the shuffle and repeat modes. It is separate
	 * from the activity-private preferences from getPreferences, which hold the list scroll
	 * position.
	 */
	private static final String AUDIO_PREFS = "maher.albaqara.mp3.AudioActivity";
	private static final String SHUFFLE_MODE_TAG = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_TAG = "REPEAT_MODE";

	// Menu groups
	private static final int SET_AS_RINGTONE_GROUP = 1;

	private static final int SET_AS_NOTIFICATION_SOUND_GROUP = 2;

	private static final int SET_AS_ALARM_SOUND_GROUP = 3;

	private static final int SHARE_GROUP = 4;

	/**
	 * Group ids travel with each context menu item: onContextItemSelected switches on the group,
	 * while the item id holds the list row that the item was added for.
	 */
	private static final int TRACK_INFO_GROUP = 6;

	private static final int DOWNLOAD_AND_PLAY_GROUP = 11;

	private static final int DOWNLOAD_GROUP = 12;

	private static final int CANCEL_DOWNLOAD_GROUP = 13;

	private static final int PLAY_GROUP = 14;

	private static final int CHOOSE_TRACK_GROUP = 15;

	private static final int PAUSE_GROUP = 16;

	private static final int STOP_GROUP = 17;

	private static final int PLAY_FROM_BEGINNING_GROUP = 18;

	private static final int DELETE_GROUP = 19;

	// Android activity fields
	private TrackInfoLoader trackInfoTask;

	/**
	 * View inflated for TRACK_INFO_DIALOG in onCreateDialog. onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset from it.
	 */
	private View trackInfoView;

	/**
	 * Scroll offset of the track info text, saved under "TrackInfoScrollY" and restored in
	 * onCreate.
	 */
	int trackInfoScrollY;

	/**
	 * The trackInfo strings hold the details shown in the track info dialog. They are saved and
	 * restored with the instance state, and onPrepareDialog hides each section whose string is
	 * null or empty.
	 */
	String trackInfoTitle;
	
	String trackInfoAlbum;
	
	String trackInfoArtist;
	
	String trackInfoYear;
	
	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Item whose details are being fetched for the loading dialog. It is parcelled into the saved
	 * state so a recreated activity can resume the lookup, and it is cleared on a load error and
	 * in onDestroy.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * Loader started by onPrepareDialog for the loading dialog; onDestroy cancels it with
	 * interruption allowed.
	 */
	TrackInfoLoader trackInfoLoader;

	/**
	 * List scroll state read in onRestoreInstanceState and applied once in onResume, which then
	 * sets it back to null.
	 */
	private Parcelable listState;

	/**
	 * Refresh action item. It stays null until onCreateOptionsMenu runs, and stays null there when
	 * the menu has no refresh action.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * True when the refresh spinner was asked for before the refresh menu item existed.
	 * onCreateOptionsMenu uses it to show the spinner late, and it survives recreation as
	 * "StartProgressWhenActionReady".
	 */
	private boolean refreshing;

	/**
	 * Whether the options menu keeps its refresh item. It is set when a saved playlist exists.
	 */
	private boolean needRefreshAction;
	
	boolean showingTrackInfo;

	/**
	 * -1 means not yet resolved; onCreate resolves it once with AppHelper.resolveThemeStyle.
	 */
	int themeStyle = -1;

	/**
	 * Bound audio service, or null before connection and after onDestroy. Code in this file checks
	 * for null before using it, either directly or through isPlayingFromPlaylist.
	 */
	AudioService audioService;

	AudioCacheService cacheService;

	private AudioServiceReceiver audioReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private Toast statusToast = null;

	/**
	 * serviceConnected and bindInProgress together gate binding: onStart binds only when both are
	 * false, and onStop unbinds when either is true, then clears both.
	 */
	boolean serviceBound;

	boolean serviceConnected = false;

	private boolean bindInProgress = false;

	/**
	 * Switches for the context menu entries. onCreateContextMenu adds an entry only when its
	 * switch is on, and onContextItemSelected checks the same switch again before acting.
	 */
	private boolean ringtoneMenuEnabled = true;

	private boolean notificationMenuEnabled = true;

	private boolean alarmMenuEnabled = true;

	private boolean shareMenuEnabled = true;
	
	private boolean shareActionEnabled = true;

	boolean keepTrackInfo = false;

	/**
	 * Used by onPrepareDialog to post error and no-item runnables, so they run after dialog
	 * preparation has returned.
	 */
	private final Handler uiHandler = new Handler();

	private int displayRotation = -1;

	/**
	 * The same connection objects must be passed to unbindService as to bindService, so they are
	 * created once per activity and reused.
	 */
	private ServiceConnection audioConnection = new AudioConnection(this);

	private ServiceConnection cacheConnection = new CacheConnection(this);

	/**
	 * Polls playback position while paused. The receivers start it by posting its task with
	 * intervalMillis and stop it with removeCallbacks, and its running flag keeps the task from
	 * being posted twice.
	 */
	PositionPoller positionPoller = new PositionPoller(new PositionUpdater(
			this));

	/**
	 * Posted on the seek bar one second after updateSeekBar finds the service playing.
	 */
	Runnable seekUpdater = new SeekUpdater(this);

	private boolean retainingConfiguration;

	/**
	 * The view fields are looked up on first use and set back to null in onStop, or after
	 * playTrackAt for the title, so the next use looks them up again.
	 */
	private TextView trackTitleView;

	SeekBar seekBar;

	TextView currentTimeView;

	private TextView totalTimeView;

	private ImageView backgroundImage;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private StreamType streamType = StreamType.STREAM;

	/**
	 * The activity's own playlist. It can differ from the one the audio service holds;
	 * isPlayingFromPlaylist tells the two apart.
	 */
	Playlist playlist;

	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string when the player stops.
	 */
	String statusText;

	/**
	 * When true, refreshTrackList starts track 0 once the audio service is available and then
	 * clears the flag.
	 */
	boolean initialPlaylistPending;

	/**
	 * Added to a list row to get a playlist index, and subtracted to go the other way. For
	 * example, with an offset of 2, row 3 is playlist index 5.
	 */
	private int playlistOffset;

	CacheStore pendingPlaylistTask;

	/* Downloading playlist */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * True when a saved playlist file exists. It decides between loading and building in onCreate,
	 * enables reloading in onRestart, and saving in onStop.
	 */
	private boolean playlistExpandable;

	/* Receiver for cache service broadcasts */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		Audio88182 activity;

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/* Receiver for the play service broadcasts */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Audio88182 activity;

		/**
		 * Holds the activity directly, so registration must end before the activity goes away;
		 * onStop unregisters it.
		 */
		public AudioServiceReceiver(Audio88182 activity) {
			super();
			this.activity = activity;
		}

		/**
		 * Each broadcast is ignored unless the service is playing this activity's playlist, so
		 * another screen's playback never moves these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (activity.isPlayingFromPlaylist()) {
				if ("maher.albaqara.mp3.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent
							.getStringExtra("maher.albaqara.mp3.extra.STATE");
					// The state extra must hold a PlayerState name, because valueOf throws for any
					// other value.
					PlayerState state = PlayerState.valueOf(stateName);
					switch (state) {
					// A track is loading: show its title and the pause button, stop position
					// polling and reset the shown position to the start.
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService
									.getTrackTitle());
						}
						activity.updatePlayPauseButtons(true);
						if ((activity.positionPoller != null)
								&& (activity.currentTimeView != null)) {
							PositionPoller poller = activity.positionPoller;
							poller.handler.removeCallbacks(poller.task);
							poller.running = false;
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTimeText("0:00");
						break;
					// updateSeekBar reads the live position and schedules seekUpdater, which takes
					// over from the poller stopped here.
					case Playing:
						activity.updateSeekBar();
						activity.updatePlayPauseButtons(true);
						if ((activity.positionPoller != null)
								&& (activity.currentTimeView != null)) {
							PositionPoller poller = activity.positionPoller;
							poller.handler.removeCallbacks(poller.task);
							poller.running = false;
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// While paused the poller reads the position; the running check avoids a
					// second post when Paused arrives again.
					case Paused:
						activity.updatePlayPauseButtons(false);
						if (activity.positionPoller != null) {
							PositionPoller poller = activity.positionPoller;
							if (!poller.running) {
								poller.handler.postDelayed(poller.task,
										poller.intervalMillis);
								poller.running = true;
							}
						}
						break;
					// The seek bar reference may have been cleared in onStop, so it is looked up
					// again before the reset.
					case Stopped:
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar) activity
									.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTimeText("0:00");
						activity.updatePlayPauseButtons(false);
						if ((activity.positionPoller != null)
								&& (activity.currentTimeView != null)) {
							PositionPoller poller = activity.positionPoller;
							poller.handler.removeCallbacks(poller.task);
							poller.running = false;
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop unless it already shows the no_track text.
						if ((activity.statusText != null)
								&& !activity.statusText
										.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;
					default:
						break;
					}
					// The following needs to be done for any state change:
					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("maher.albaqara.mp3.broadcast.POSITION_CHANGED".equals(action)) {
					if (activity.seekBar != null) {
						// The position extra defaults to 0 when missing, so the bar and time then
						// show the start.
						int position = intent.getIntExtra(
								"maher.albaqara.mp3.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(position);
						activity.setCurrentTimeText(TimeFormat.format(position));
					}
				} else if ("maher.albaqara.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String trackTitle = intent
							.getStringExtra("maher.albaqara.mp3.extra.NOW_PLAYING_TEXT");
					// An empty or missing text shows no_track. A real title is blanked instead
					// when the service is stopped and the screen is not already showing no_track,
					// the same rule the Stopped case applies.
					if ((trackTitle == null) || (trackTitle.length() == 0)) {
						trackTitle = activity.getString(R.string.no_track);
					} else {
						boolean isStopped = (activity.audioService != null)
								&& (activity.audioService.getState() == PlayerState.Stopped);
						if (isStopped
								&& (activity.statusText != null)
								&& !activity.statusText.equals(activity
										.getString(R.string.no_track))) {
							trackTitle = "";
						}
					}
					activity.setTrackTitle(trackTitle);
				} else if ("maher.albaqara.mp3.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("maher.albaqara.mp3.broadcast.ERROR".equals(action)) {
					String errMsg = intent
							.getStringExtra("maher.albaqara.mp3.extra.ERROR_MESSAGE");
					if (errMsg != null) {
						activity.setTrackTitle(errMsg);
					}
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's results and installs loaded or expanded playlists into the
	 * activity and the audio service. On the not-loaded result it starts an expansion, and it ends
	 * the refresh spinner when an expansion finishes or fails.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Audio88182 activity;

		public PlaylistManagerReceiver(Audio88182 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("maher.albaqara.mp3.Audio88182.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before activity.playlist is replaced, so it compares the service's
				// playlist with the playlist this screen showed until now. A service with no
				// playlist counts as the same.
				boolean sameAsAudioService = (activity.audioService != null)
						&& ((activity.audioService.getPlaylist() == null) || activity.audioService
								.getPlaylist().matches(activity.playlist));
				// The playlist read from file takes the modes stored in preferences, not the modes
				// saved with it.
				RepeatMode repeatMode = activity.getRepeatMode();
				ShuffleMode shuffleMode = activity.getShuffleMode();
				// A null result leaves the current playlist and screen untouched.
				Playlist playlistFromFile = Audio88182_PlaylistManager
						.takePlaylist();
				if (playlistFromFile != null) {
					activity.playlist = playlistFromFile;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setShuffleMode(shuffleMode);
					activity.syncWithAudioService(activity.playlist);
					activity.refreshTrackList(activity.getListView());
					activity.updateShuffleIcon(activity.getShuffleMode());
					activity.updateRepeatIcon(activity.getRepeatMode());
					// A playlist that was just loaded is written back through the playlist
					// manager.
					activity.savePlaylist();
					// When the service was on the old playlist, it is moved to the new one and
					// prepared again. syncWithAudioService may have done this already, so this is
					// a second handover in that case.
					if (sameAsAudioService) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.prepareForPlayback();
					}
					activity.updateSeekBar();
					// If playback is paused on this playlist, polling resumes so the shown
					// position stays current.
					if ((activity.audioService != null)
							&& activity.isPlayingFromPlaylist()) {
						if (activity.audioService.getState() == PlayerState.Paused) {
							if (activity.positionPoller != null) {
								PositionPoller poller = activity.positionPoller;
								if (!poller.running) {
									poller.handler.postDelayed(poller.task,
											poller.intervalMillis);
									poller.running = true;
								}
							}
						}
					}
				}
			} else if ("maher.albaqara.mp3.Audio88182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// With no saved playlist to load, a fresh one is built and expanded from the
				// resource arrays.
				activity.expandPlaylist();
			} else if ("maher.albaqara.mp3.Audio88182.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same handover as PLAYLIST_LOADED, but without savePlaylist, because
				// expandPlaylist asks the manager to save after expanding.
				boolean sameAsAudioService = (activity.audioService != null)
						&& ((activity.audioService.getPlaylist() == null) || activity.audioService
								.getPlaylist().matches(activity.playlist));
				RepeatMode repeatMode = activity.getRepeatMode();
				ShuffleMode shuffleMode = activity.getShuffleMode();
				Playlist playlistFromFile = Audio88182_PlaylistManager
						.takePlaylist();
				if (playlistFromFile != null) {
					activity.playlist = playlistFromFile;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setShuffleMode(shuffleMode);
					activity.syncWithAudioService(activity.playlist);
					activity.refreshTrackList(activity.getListView());
					activity.updateShuffleIcon(activity.getShuffleMode());
					activity.updateRepeatIcon(activity.getRepeatMode());
					if (sameAsAudioService) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.prepareForPlayback();
					}
				}
				// Runs whether or not a playlist was taken, so the spinner always stops when
				// expansion ends.
				activity.hideRefreshIndicator();
			} else if ("maher.albaqara.mp3.Audio88182.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("maher.albaqara.mp3.Audio88182.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// Only ERROR_EXPANDING stops the spinner here. A status name that is not a
				// PlaylistStatus makes valueOf throw.
				String statusName = intent
						.getStringExtra("maher.albaqara.mp3.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshIndicator();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's success and error actions, and unregistered
	 * in onStop.
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver {
		final Audio88182 activity;

		public SetRingtoneReceiver(Audio88182 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("maher.albaqara.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("maher.albaqara.mp3.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	// Builds the "listening to" text for a track
	private String describeTrack(AudioItem item) {
		// The fallback order for the text is title, then URI, then empty. Album, artist and year
		// are appended only when a title exists.
		String trackTitle = "";
		if (item != null) {
			trackTitle = item.getTitle();
			// An item with no title shows its URI alone. Album, artist and year are not added in
			// that case.
			if ((trackTitle == null) || (trackTitle.length() <= 0)) {
				String uriString = item.getUri();
				if ((uriString == null) || (uriString.length() <= 0)) {
					trackTitle = "";
				} else {
					trackTitle = item.getUri();
				}
			} else {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean useAlbum = (album != null) && (album.length() > 0);
				boolean useArtist = (artist != null) && (artist.length() > 0);
				boolean useYear = (year != null) && (year.length() > 0);
				// Only the non-empty parts go inside the parentheses, joined by ", ". For example,
				// title "T", album "A", no artist and year "Y" give "T (A, Y)"; title "T" with
				// only artist "B" gives "T (B)".
				if (useAlbum || useArtist || useYear) {
					trackTitle += " (";
					if (useAlbum) {
						trackTitle += album;
						if (useArtist) {
							trackTitle += ", " + artist;
						}
						if (useYear) {
							trackTitle += ", " + year;
						}
					} else if (useArtist) {
						trackTitle += artist;
						if (useYear) {
							trackTitle += ", " + year;
						}
					} else if (useYear) {
						trackTitle += year;
					}
					trackTitle += ")";
				}
				// Items flagged by shouldShowUriOnly get their URI appended after a single space,
				// or on its own if the text is still empty.
				if (item.shouldShowUriOnly()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.getUri();
				}
			}
		}
		// The text is wrapped in the listening_to format, so a null item gives that format with an
		// empty argument.
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Validates the request before starting SetRingtoneService with the item, the playlist folder
	 * and the ringtone type. External storage must be mounted, a playlist must exist, the index
	 * must be valid and the item must not be a live stream. Each failure shows a long toast naming
	 * the problem, and the type label comes from ringtoneTypeLabel.
	 */
	private void setAsRingtone(int position, int type) {
		String storageState = Environment.getExternalStorageState();
		boolean mounted = Environment.MEDIA_MOUNTED.equals(storageState);
		if (mounted) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				} else {
					if (item.getStreamType().isLive()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										ringtoneTypeLabel(type)), Toast.LENGTH_LONG)
								.show();
					} else {
						boolean hasPhone = hasPhoneService();
						// Only TYPE_RINGTONE needs a phone radio; notification and alarm sounds
						// can be set on devices without telephony.
						if (hasPhone || (type != RingtoneManager.TYPE_RINGTONE)) {
							Intent serviceIntent = new Intent(Audio88182.this,
									SetRingtoneService.class);
							serviceIntent.putExtra(
									"maher.albaqara.mp3.SetRingtoneService.AUDIO_ITEM",
									item);
							serviceIntent.putExtra(
									"maher.albaqara.mp3.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							serviceIntent.putExtra(
									"maher.albaqara.mp3.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(serviceIntent);
						} else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager type constants and throws IllegalArgumentException
	 * for any other value. Each caller in this file passes one of the three.
	 */
	private String ringtoneTypeLabel(int type) {
		String label;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file. maxAgeMillis is passed
	 * as-is, with 0 from onCreate while track info is on screen and 24 hours otherwise. The
	 * outcome arrives as broadcasts that PlaylistManagerReceiver handles.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent(
				"maher.albaqara.mp3.Audio88182.PlaylistManager.action.LOAD",
				null, this,
				Audio88182_PlaylistManager.class);
		intent.putExtra("maher.albaqara.mp3.PlaylistManager.extra.FILENAME",
				"Audio88182_playlist.json");
		intent.putExtra("maher.albaqara.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Binds the list to the current playlist and restores the scroll position saved by
	 * savePlaybackPosition. It may also start the first track for a pending initial playlist. A
	 * null list view makes it do nothing.
	 */
	private void refreshTrackList(ListView listView) {
		if (listView != null) {
			// The adapter is created once and reused afterwards, so scroll state and row views
			// survive a playlist swap.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// listIndex and listTop default to 0, so the first run shows the top of the list.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				int listTop = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			if ((initialPlaylistPending) && (playlist != null)) {
				if (audioService != null) {
					boolean sameAsAudioService = playlist.matches(audioService
							.getPlaylist());
					// Autoplay starts only if the service is paused, or is stopped on a different
					// playlist. A service already playing is left alone.
					if (audioService.isPaused()
							|| (audioService.isStopped() && !sameAsAudioService)) {
						playTrackAt(0);
					}
					// The flag clears only once a service was available to ask, so a call made
					// before binding leaves the request pending.
					initialPlaylistPending = false;
				}
			}
		}
	}

	/**
	 * One Toast is reused and its text replaced, so fast toggles show the latest message instead
	 * of queueing several. Null or empty messages are ignored.
	 */
	private void showStatus(String statusMsg) {
		if ((statusMsg != null) && (statusMsg.length() > 0)) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(statusMsg);
				statusToast.show();
			}
		}
	}

	// Whether the cache service holds a downloaded file for the given URI
	private boolean isCached(String uri) {
		// A null or empty URI, or an unbound cache service, gives false without touching the file
		// system.
		return (cacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	// Hands a newly loaded or expanded playlist to the audio service
	private void syncWithAudioService(Playlist newPlaylist) {
		// The activity's playlist field already refers to newPlaylist at both call sites in this
		// file, so the comparison below is against the new playlist too.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.reset();
				// If the service's playlist differs from ours, the current track is carried over
				// only when the service's list matches the new one. Otherwise the method returns
				// early and the service keeps its own playlist.
				if (!audioServicePlaylist.equalsPlaylist(playlist)) {
					if (!audioServicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's saved index is kept while it still points at the item the
					// service is playing. If it does not, the item is searched for in the new
					// list, first as an item and then by its URI. For example, a saved index of 4
					// that no longer holds the current item, with that item found at 2 in the new
					// list, gives index 2. An index that is not valid in the new list is left
					// unapplied.
					int savedIndex = audioServicePlaylist.getCurrentIndex();
					if ((savedIndex == -1)
							|| !AudioItem.isSameTrack(
									audioServicePlaylist.getItem(savedIndex),
									audioService.getCurrentItem())) {
						// Look for the service's current item in the new playlist
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							savedIndex = newPlaylist.indexOf(currentItem);
							if (savedIndex == -1) {
								savedIndex = newPlaylist.indexOf(currentItem
										.getUri());
							}
						} else {
							savedIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(savedIndex)) {
						newPlaylist.setCurrentIndex(savedIndex);
					}
				}
				// The service's state is copied so the new playlist shows play, pause or stop
				// correctly.
				newPlaylist.setPlayerState(audioService.getState());
			}
			// Reached when the service had no playlist or the playlists matched; the early return
			// above skips it.
			audioService.setPlaylist(newPlaylist);
			audioService.prepareForPlayback();
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the off icon. A missing icon view is skipped.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageView icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				icon.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				icon.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				icon.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));

			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, shuffling each
	 * when turning shuffle on. It updates the icon, persists the mode under SHUFFLE_MODE_TAG and
	 * shows statusMsg if it is non-empty.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String statusMsg) {
		if (playlist != null) {
			playlist.setShuffleMode(shuffleMode);
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.setShuffleMode(shuffleMode);
			// The service's playlist is shuffled only when there is no local playlist or isSameAs
			// says it differs from the local one. When the two are the same, it was already
			// shuffled just above and is not shuffled twice.
			if ((shuffleMode == ShuffleMode.SHUFFLE)
					&& ((playlist == null) || !audioServicePlaylist.isSameAs(playlist))) {
				audioServicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		// Save to preferences
		SharedPreferences preferences = getSharedPreferences(AUDIO_PREFS,
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE_TAG, shuffleMode.name());
				editor.commit();
			}
		}
		if ((statusMsg != null) && (statusMsg.length() > 0)) {
			showStatus(statusMsg);
		}
	}

	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			switch (repeatMode) {
			case OFF:
				icon.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				icon.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				icon.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			default:
				icon.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));

			}
		}
	}

	/**
	 * Repeat mode goes to the service and the playlist and is saved under REPEAT_MODE_TAG, so
	 * getRepeatMode returns it later. The icon is updated and statusMsg is shown if it is
	 * non-empty.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String statusMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIcon(repeatMode);
		// Save to preferences
		SharedPreferences preferences = getSharedPreferences(AUDIO_PREFS,
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_TAG, repeatMode.name());
				editor.commit();
			}
		}
		if ((statusMsg != null) && (statusMsg.length() > 0)) {
			showStatus(statusMsg);
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service is on this playlist, so playback of another playlist shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPauseButton = (playing && isPlayingFromPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Selects the track at a playlist index and asks the audio service to play it, passing the
	 * index as TRACK_INDEX. The adapter must already be set, since the item is read from it.
	 * Without a bound service only the playlist's current index changes.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.prepareForPlayback();
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("maher.albaqara.mp3.extra.TRACK_INDEX", index);
				startService(intent);
				// Cleared so the next setTrackTitle looks the title view up again.
				trackTitleView = null;
				// While not yet connected, a bind is started so the connection callback can bring
				// the UI up to date; otherwise the seek bar is refreshed at once.
				if (!serviceConnected) {
					bindInProgress = true;
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found yet, so the text survives to
	 * onSaveInstanceState and the state checks in the receivers.
	 */
	final void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Builds a fresh playlist and passes it to the playlist manager through setPendingPlaylist
	 * rather than in the intent. The resource array ids go in the intent, along with a request to
	 * save after expanding, and the refresh spinner starts. If the build returns null, a toast is
	 * shown and the list is redrawn with the current playlist.
	 */
	final void expandPlaylist() {
		Intent playlistManagerIntent = new Intent(
				"maher.albaqara.mp3.Audio88182.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio88182_PlaylistManager.class);
		Playlist playlist = new PlaylistBuilder(this)
				.setFileName("Audio88182/playlist_516071_503402_88182")
				.setExpandMode(PlaylistExpandMode.AUTOMATIC)
				.setShuffleMode(getShuffleMode()).setRepeatMode(getRepeatMode())
				.setTag(getClass().getName()).build();
		if (playlist != null) {
			Audio88182_PlaylistManager.setPendingPlaylist(playlist);
			playlistManagerIntent.putExtra(
					"maher.albaqara.mp3.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio88182_track_files);
			playlistManagerIntent.putExtra(
					"maher.albaqara.mp3.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio88182_track_titles);
			playlistManagerIntent.putExtra(
					"maher.albaqara.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio88182_track_descriptions);
			playlistManagerIntent.putExtra(
					"maher.albaqara.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio88182_track_types);
			playlistManagerIntent.putExtra(
					"maher.albaqara.mp3.PlaylistManager.extra.FILENAME",
					"Audio88182_playlist.json");
			playlistManagerIntent.putExtra(
					"maher.albaqara.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(playlistManagerIntent);
			showRefreshIndicator();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshTrackList(getListView());
		}
	}

	/**
	 * Preferences are the source of truth, and OFF is used when nothing is stored. valueOf throws
	 * if the stored text is not a RepeatMode name.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences(AUDIO_PREFS,
				MODE_PRIVATE);
		if (preferences != null) {
			repeatMode = RepeatMode.valueOf(preferences.getString(REPEAT_MODE_TAG,
					RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			// Find from the playlist or service (shouldn't get here)
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Works like getRepeatMode: the stored name is used, or SEQUENTIAL when nothing is stored.
	 * valueOf throws for an unknown stored name.
	 */
	final ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences(AUDIO_PREFS,
				MODE_PRIVATE);
		if (preferences != null) {
			shuffleMode = ShuffleMode.valueOf(preferences.getString(SHUFFLE_MODE_TAG,
					ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			// Find from the playlist or service (shouldn't get here)
			if (playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first visible row and the top offset of its view so setSelectionFromTop can
	 * restore the exact scroll. For example, row 7 scrolled 30 pixels up is saved as listIndex 7
	 * and listTop -30. It also stores the playlist's player state and current index when a
	 * playlist exists.
	 */
	private void savePlaybackPosition() {
		ListView listView = getListView();
		int listIndex = listView.getFirstVisiblePosition();
		View child = listView.getChildAt(0);
		int listTop = (child == null ? 0 : child.getTop());
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Chooses the share text in order: the service's current track title, then the playlist's
	 * current item through describeTrack, then the theme label. A service title equal to no_track
	 * counts as empty, and items flagged by shouldShowUriOnly get their URI appended.
	 */
	private Intent buildShareIntent() {
		String trackTitle = "";
		if ((audioService != null) && audioService.hasTrack()) {
			trackTitle = audioService.getTrackTitle();
			if ((trackTitle == null) || (trackTitle.length() <= 0)
					|| (trackTitle.equals(getString(R.string.no_track)))) {
				trackTitle = "";
			} else {
				trackTitle = getString(R.string.listening_to, trackTitle);
			}
			AudioItem item = audioService.getCurrentItem();
			if ((item != null) && item.shouldShowUriOnly()) {
				if (trackTitle.length() > 0) {
					trackTitle += " ";
				}
				trackTitle += item.getUri();
			}
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			trackTitle = describeTrack(playlist.getCurrentItemForShare());
		}
		if (trackTitle.length() == 0) {
			trackTitle = getString(R.string.listening_to,
					AppHelper.getThemeLabel(this, themeStyle));
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
		return shareIntent;
	}
	
	/**
	 * False whenever either side is missing. Otherwise it is decided by matches, not by object
	 * identity.
	 */
	final boolean isPlayingFromPlaylist() {
		return (audioService != null) && (playlist != null)
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * With no TelephonyManager the device is treated as having a phone, so the ringtone option
	 * stays available.
	 */
	private boolean hasPhoneService() {
		boolean hasPhone;
		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			hasPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		} else {
			hasPhone = true;
		}
		return hasPhone;
	}

	/**
	 * Before the options menu exists the request is only recorded in refreshing, and
	 * onCreateOptionsMenu shows the spinner later.
	 */
	private void showRefreshIndicator() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshing = false;
		} else {
			refreshing = true;
		}
	}

	/**
	 * Clears the recorded request too, so a menu created later does not start the spinner.
	 */
	final void hideRefreshIndicator() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshing = false;
	}

	/**
	 * Looks the seek bar up again on each call, since onStop clears the reference. The bar is
	 * disabled unless the service plays this playlist. Otherwise it is sized to the duration and
	 * set to the position, with -1 from the service shown as 0:00. seekUpdater is scheduled one
	 * second ahead when playing, and a new listener is installed on each call.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if ((audioService == null) || !isPlayingFromPlaylist()) {
			seekBar.setEnabled(false);
		} else {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is filled in only when its view reference was cleared, for example
				// after playTrackAt.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getTrackTitle());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormat.format(duration));
				} else {
					setTotalTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Asks the playlist manager to write the current playlist to the same JSON file that
	 * startPlaylistLoad reads.
	 */
	final void savePlaylist() {
		Intent playlistManagerIntent = new Intent(
				"maher.albaqara.mp3.Audio88182.PlaylistManager.action.SAVE", null, this,
				Audio88182_PlaylistManager.class);
		playlistManagerIntent.putExtra("maher.albaqara.mp3.PlaylistManager.extra.FILENAME",
				"Audio88182_playlist.json");
		Audio88182_PlaylistManager.setPendingPlaylist(playlist);
		startService(playlistManagerIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The helper is told first, before the superclass finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		LifecycleHelper.notifyBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and starts at the playlist's current index, or index
	 * 0 when there is no playlist. Pause and stop only send their actions. Previous and next go
	 * through the service when it plays this playlist; otherwise they just move the local
	 * selection and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.prepareForPlayback();
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int currentIndex = (playlist != null) ? playlist
							.getCurrentIndex() : 0;
					intent.putExtra("maher.albaqara.mp3.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("maher.albaqara.mp3.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingFromPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingFromPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(NextTrigger.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// The shuffle box toggles between SEQUENTIAL and SHUFFLE.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// The repeat box cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
				// showing a status message at each step.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id holds the list row given to menu.add, and adding playlistOffset turns it into a
	 * playlist index. An id of -1 goes straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;
		int position = item.getItemId();
		if (position != -1) {
			position += playlistOffset;
			switch (item.getGroupId()) {
			case SET_AS_RINGTONE_GROUP:
				if (ringtoneMenuEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SET_AS_NOTIFICATION_SOUND_GROUP:
				if (notificationMenuEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case SET_AS_ALARM_SOUND_GROUP:
				if (alarmMenuEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			case SHARE_GROUP:
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String trackTitle = describeTrack(audioItem);
							if (trackTitle.length() == 0) {
								trackTitle = getString(R.string.listening_to,
										AppHelper.getThemeLabel(this, themeStyle));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case TRACK_INFO_GROUP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingTrackInfoItem = audioItem;
						showDialog(LOADING_INFO_DIALOG);
					}
				}
				break;
			// With the cache service bound, the download is requested directly. Otherwise the
			// service is started with a DOWNLOAD intent. Live streams and items that cannot be
			// downloaded are skipped.
			case DOWNLOAD_AND_PLAY_GROUP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isDownloadable()
							&& !audioItem.getStreamType().isLive()) {
						if (cacheService != null) {
							// This call and the one in DOWNLOAD_GROUP differ only in the last
							// flag, true here and false there, matching the AUTOPLAY extra used
							// when the service is not bound.
							cacheService.download(audioItem.getUri(), false, true);
						} else {
							Intent serviceIntent = new Intent(
									"maher.albaqara.mp3.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra("maher.albaqara.mp3.extra.FROM_URI",
									audioItem.getUri());
							serviceIntent.putExtra("maher.albaqara.mp3.extra.AUTOPLAY",
									true);
							startService(serviceIntent);
						}
					}
				}
				break;
			case DOWNLOAD_GROUP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isDownloadable()
							&& !audioItem.getStreamType().isLive()) {
						if (cacheService != null) {
							cacheService.download(audioItem.getUri(), false, false);
						} else {
							Intent serviceIntent = new Intent(
									"maher.albaqara.mp3.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra("maher.albaqara.mp3.extra.FROM_URI",
									audioItem.getUri());
							serviceIntent.putExtra("maher.albaqara.mp3.extra.AUTOPLAY",
									false);
							startService(serviceIntent);
						}
					}
				}
				break;
			case CANCEL_DOWNLOAD_GROUP:
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			case PLAY_GROUP:
				playTrackAt(position);
				break;
			case CHOOSE_TRACK_GROUP:
				playTrackAt(position);
				break;
			case PAUSE_GROUP:
				// Pause and stop act only when the service plays this playlist and the chosen
				// index is playable. Otherwise nothing happens.
				if ((audioService != null) && (playlist != null)) {
					boolean matchesPlaylist = playlist.matches(audioService
							.getPlaylist());
					boolean haveItem = playlist.isPlayableAt(position);
					if (matchesPlaylist && haveItem) {
						audioService.prepareForPlayback();
						audioService.setAutoPlay(false);
						Intent intent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			case STOP_GROUP:
				if ((audioService != null) && (playlist != null)) {
					boolean matchesPlaylist = playlist.matches(audioService
							.getPlaylist());
					boolean haveItem = playlist.isPlayableAt(position);
					if (matchesPlaylist && haveItem) {
						audioService.prepareForPlayback();
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// On this playlist, playback seeks to 0 and the cached progress for the URI is reset.
			// On another playlist, only the cached progress is reset. The list is redrawn when
			// either change happened.
			case PLAY_FROM_BEGINNING_GROUP:
				if ((audioService != null) && (playlist != null)) {
					boolean matchesPlaylist = playlist.matches(audioService
							.getPlaylist());
					boolean haveItem = playlist.isPlayableAt(position);
					boolean needListRefresh = false;
					if (matchesPlaylist && haveItem) {
						audioService.prepareForPlayback();
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						needListRefresh = true;
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUriAt(position), 0);
						}
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUriAt(position), 0);
							needListRefresh = true;
						}
					}
					if (needListRefresh) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// With no bound cache service, deletion is sent to the service as a DELETE intent
			// instead.
			case DELETE_GROUP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.getUri());
						} else {
							Intent serviceIntent = new Intent(
									"maher.albaqara.mp3.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra("maher.albaqara.mp3.extra.FROM_URI",
									audioItem.getUri());
							startService(serviceIntent);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Inflates the layout and the controls stub, wires the buttons, and applies the theme and
	 * background. It restores the saved instance fields, then gets a playlist one of three ways.
	 * While the manager is already expanding, it waits. When a saved file exists, it starts a
	 * load. Otherwise it builds the playlist from resources and shows it at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated view keep the id from its own layout.
			viewStub.setInflatedId(View.NO_ID);
			View expandedStub = viewStub.inflate();
			if (expandedStub == null) {
				viewStub.setVisibility(View.GONE);
			} else {
				TextView trackTitleTextView = (TextView) expandedStub
						.findViewById(R.id.track_title);
				if (trackTitleTextView != null) {
					String colorString = "#bebebe";
					int color;
					try {
						String newColorString;
						// Short hex forms are widened by doubling each digit, so "#abc" becomes
						// "#aabbcc". "#bebebe" has 7 characters and is passed through unchanged.
						if (colorString.charAt(0) == '#') {
							switch (colorString.length()) {
							case 4: // #RGB
							case 5: // #ARGB
								// Convert #RGB or #ARGB to #RRGGBB or #AARRGGBB
								newColorString = "#";
								for (int i = 1; i < colorString.length(); i++) {
									char c = colorString.charAt(i);
									// Add two of the character to the appended string
									newColorString = newColorString + c + c;
								}
								break;
							default:
								// Assume 7 or 9 characters; for any other length Android
								// will throw an exception when parsing the string
								newColorString = colorString;
								break;
							}
						} else {
							newColorString = colorString;
						}
						// parseColor throws IllegalArgumentException for text it cannot parse. The
						// catch then leaves the text view's existing color.
						color = Color.parseColor(newColorString);
						trackTitleTextView.setTextColor(color);
					} catch (IllegalArgumentException e) {

					}
				}
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		View view = findViewById(R.id.indicator_shuffle_box);
		if (view != null) {
			view.setOnClickListener(this);
		}
		view = findViewById(R.id.indicator_repeat_box);
		if (view != null) {
			view.setOnClickListener(this);
		}
		
		// Resolved only once; -1 marks it as not yet resolved.
		if (themeStyle == -1) {
			themeStyle = AppHelper.resolveThemeStyle(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			AppHelper.applyActionBar(actionBar, false,
					sThemeHelper.resolveTheme(this, "classic"));
			AppHelper.applyThemeStyle(this, actionBar, themeStyle);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageHelper.loadBackground(backgroundImage, this.getResources(),
					R.drawable.audio88182_background_image);
		}

		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(0x7F333333);
		}
		// Restore state
		boolean showTrackInfo = false;
		// These keys mirror those written in onSaveInstanceState. A pending item or an open info
		// dialog shortens the playlist load age below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			showTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		initialPlaylistPending = false;
		// Create the playlist
		if (Audio88182_PlaylistManager.isExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasSavedPlaylist(this);
				needRefreshAction = playlistExpandable;
			}
			if (Audio88182_PlaylistManager.isLoading(this)) {
				showRefreshIndicator();
			}
		} else {
			// Load the saved playlist if there is one; otherwise build it
			playlistExpandable = Playlist.hasSavedPlaylist(this);
			if (!playlistExpandable) {
				playlist = new PlaylistBuilder(this)
						.setFileName("Audio88182/playlist_516071_503402_88182")
						.setContext(this).setExpandMode(PlaylistExpandMode.AUTOMATIC)
						.setShuffleMode(getShuffleMode())
						.setRepeatMode(getRepeatMode()).setTag(getClass().getName())
						.build();

				refreshTrackList(listView);
			} else {
				needRefreshAction = true;
				// A load age of 0 is passed while track info is pending or showing; otherwise
				// 3600000 × 24 ms, which is 24 hours.
				long msAge = 0;
				if (!showingTrackInfo && !showTrackInfo) {
					msAge = 3600000L * 24;
				}
				startPlaylistLoad(msAge);
			}
		}
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
		LifecycleHelper.setupContentLayout(this, contentLayout);
		UiHelper.setUp(this);
		// The rotation at creation time is recorded.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Builds the row's context menu with the item's title as header. Item ids are the raw list
	 * row, not the playlist index, so onContextItemSelected adds playlistOffset back. Rows outside
	 * the playlist get no entries. The ringtone entry also needs hasPhoneService.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position + playlistOffset;
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(TRACK_INFO_GROUP, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled) {
				if (hasPhoneService()) {
					menu.add(SET_AS_RINGTONE_GROUP, info.position, 0,
							R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				menu.add(SET_AS_NOTIFICATION_SOUND_GROUP, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(SET_AS_ALARM_SOUND_GROUP, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(SHARE_GROUP, info.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * TRACK_INFO_DIALOG keeps its inflated view in trackInfoView so onPrepareDialog can fill it.
	 * The loading dialog is an indeterminate progress dialog, and its lookup starts in
	 * onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case ABOUT_DIALOG:
			dialog = DialogHelper.createDialog(this);
			break;

		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new InfoOkListener(this))
					.setOnCancelListener(new InfoCancelListener(this)).create();
			break;

		case LOADING_INFO_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new LoadingCancelListener(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * The share provider gets its intent when the menu is built, so the text reflects the track at
	 * that moment. The refresh item is kept only when needRefreshAction is set, and a spinner
	 * requested earlier is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider) item
						.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshing) {
				showRefreshIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels any track info loader and drops references to the service and the background image.
	 */
	@Override
	protected void onDestroy() {
		LifecycleHelper.notifyDestroy(this);
		super.onDestroy();
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackInfoItem = null;
		this.audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Negative playlist positions are ignored, so rows before the playlist start nothing.
	 */
	@Override
	protected void onListItemClick(ListView parent, View view, int position, long id) {
		int playlistPosition = position + playlistOffset;
		if (playlistPosition >= 0) {
			playTrackAt(playlistPosition);
		}
		super.onListItemClick(parent, view, position, id);
	}

	/**
	 * goto_current_track scrolls to the playlist's current index minus playlistOffset, and
	 * otherwise shows no_current_track. The shuffle cases leave handled false, so those items are
	 * also offered to AppHelper.handleMenuItem and the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		switch (id) {
		case R.id.refresh:
			savePlaybackPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				if (isPlayingFromPlaylist() && audioService.hasTrack()) {
					getListView().setSelection(playlist.getCurrentIndex() - playlistOffset);
					handled = true;
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			// Stop audio service
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.share:
			Intent shareIntent = buildShareIntent();
			startActivity(shareIntent);
			handled = true;
			break;
		}
		if (handled || AppHelper.handleMenuItem(this, item)
				|| super.onOptionsItemSelected(item)) {
			handled = true;
		}
		return handled;
	}

	/**
	 * The scroll position is saved on each pause so refreshTrackList can restore it later.
	 */
	@Override
	protected void onPause() {
		LifecycleHelper.notifyPause(this);
		super.onPause();
		savePlaybackPosition();
		retainingConfiguration = false;
	}

	/**
	 * For TRACK_INFO_DIALOG, each section's heading, line and text are shown only when their
	 * string is non-empty. A missing title shows track_has_no_title instead. For
	 * LOADING_INFO_DIALOG, the lookup for pendingTrackInfoItem starts here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleTextView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				View headingView = trackInfoView
						.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView
						.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null)
						&& (trackInfoShoutcast.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if ((trackInfoDescription != null)
						&& (trackInfoDescription.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Scrolling is posted so it runs after layout has measured the new
						// description text.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new ScrollToBottom(this, scrollView));
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == LOADING_INFO_DIALOG) {
			if (pendingTrackInfoItem != null) {
				AudioItem item = pendingTrackInfoItem;
				// Live streams are queried remotely by URI. Other items are read from an asset
				// file descriptor or as a stream.
				if (item.getStreamType().isLive()) {
					TrackInfoCallback callback = new TrackInfoCallback(this,
							item);
					RemoteTrackInfoLoader task = new RemoteTrackInfoLoader(callback);
					trackInfoLoader = task;
					task.execute(item.getUri());
				} else {
					LoadedTrackInfoCallback callback = new LoadedTrackInfoCallback(
							this, item);
					// Asset tracks are opened as file descriptors under the playlist folder:
					// folder "F" and URI "a.mp3" give "F/a.mp3". An empty or null folder uses the
					// URI alone. Until a saved playlist has loaded, the folder is that of the file name
					// that every playlist here is built with.
					if (item.isAsset()) {
						final AssetTrackInfoLoader task = new AssetTrackInfoLoader(
								callback);
						trackInfoLoader = task;
						try {
							final AssetManager manager = getAssets();
							String trackRef = item.getUri();
							String folder = (playlist != null) ? playlist.getFolder()
									: "Audio88182";
							if (folder != null && !"".equals(folder)) {
								trackRef = folder + "/" + trackRef;
							}
							final AssetFileDescriptor afd = manager
									.openFd(trackRef);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoLoader = null;
							pendingTrackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new PostErrorRunnable(this, item));
							}
						}
					} else {
						final StreamTrackInfoLoader task = new StreamTrackInfoLoader(
								callback);
						trackInfoLoader = task;
						task.execute(item.getUri());
					}
				}
			} else {
				// With no pending item, a runnable is posted, so the dialog is not left showing
				// with nothing to load.
				if (uiHandler != null) {
					uiHandler.post(new PostNoItemRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the modes stored in preferences, so the menu shows
	 * what getShuffleMode and getRepeatMode return.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				int id = (shuffleMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				menuItem = submenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
				}
				menuItem = submenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only screens with a saved playlist react. An EXPANDED status rebuilds and expands again, and
	 * a SAVED status reloads with a maximum age of 86400000 ms, the same 24 hours used in
	 * onCreate.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			LifecycleHelper.notifyRestart();
			PlaylistStatus status = Audio88182_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * The list state from onRestoreInstanceState is applied here and then cleared, so it is
	 * applied only once.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			ListView listView = getListView();
			listView.onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleHelper.notifyResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfiguration = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The track info scroll offset is captured only
	 * while the dialog shows.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		ListView listView = getListView();
		listState = listView.onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingTrackInfoItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshing);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services when neither connected nor binding, registers the three receivers if
	 * they are not registered, and refreshes the seek bar. onStop reverses each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.notifyStart(this);
		AppHelper.applyTitleStyle(getSupportActionBar(), themeStyle);
		streamType = PodcastPreferences.getStreamType(this);
		if (!serviceConnected) {
			if (!bindInProgress) {
				bindInProgress = true;
				// Bind to the service
				Intent intent = new Intent("maher.albaqara.mp3.audio.action.START", null,
						this, AudioService.class);
				intent.putExtra("maher.albaqara.mp3.extra.PLAYER_TYPE", 0);
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
				bindService(new Intent("maher.albaqara.mp3.AudioCache.action.START", null,
						this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
			}
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"maher.albaqara.mp3.broadcast.STATE_CHANGED");
			filter.addAction("maher.albaqara.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("maher.albaqara.mp3.broadcast.POSITION_CHANGED");
			filter.addAction("maher.albaqara.mp3.broadcast.TRACK_CHANGED");
			filter.addAction("maher.albaqara.mp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver(this);
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"maher.albaqara.mp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("maher.albaqara.mp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"maher.albaqara.mp3.Audio88182.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("maher.albaqara.mp3.Audio88182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("maher.albaqara.mp3.Audio88182.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("maher.albaqara.mp3.Audio88182.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("maher.albaqara.mp3.Audio88182.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateSeekBar();
	}

	/**
	 * Saves the playlist if one is saved to file and no save is already running. It then cancels
	 * the track info task, unbinds, unregisters each receiver and clears the view references so
	 * later lookups find the current views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio88182_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true /* mayInterruptIfRunning */);
			trackInfoTask = null;
		}
		// A bind still waiting for its connection is undone too. Resetting bindInProgress
		// together with serviceConnected lets the next onStart bind again.
		if (serviceConnected || bindInProgress) {
			unbindService(audioConnection);
			unbindService(cacheConnection);
			serviceConnected = false;
			bindInProgress = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshIndicator();
		LifecycleHelper.notifyStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

}
