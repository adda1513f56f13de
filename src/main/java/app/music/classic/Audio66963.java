/*
 * The screen of one fixed playlist of tracks: it builds or loads the playlist, lists it, and
 * drives an AudioService through start intents while reading its state through a bound connection.
 * The playlist comes either straight from resource arrays or, when expandable, from
 * Audio66963_PlaylistManager, which loads, expands and saves it and replies by broadcast. Three
 * receivers, registered in onStart and removed in onStop, carry audio, ringtone and playlist
 * events back into the shared fields audioService, playlist, seekBar and statusText. Shuffle and
 * repeat modes live in shared preferences and are applied to each playlist the screen builds or
 * receives. Track info comes from background loaders whose results are posted to the UI thread and
 * shown in a dialog.
 */
package app.music.classic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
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

/**
 * Serves as the click listener for play, pause, previous, next and the shuffle and repeat boxes;
 * onCreate wires each one it finds in the layout.
 */
public class Audio66963 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Ids passed to showDialog; onCreateDialog builds these dialogs and onPrepareDialog fills
	 * them. Id 0 is also served there, by DialogFactory.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * The group tells onContextItemSelected which action to run, and the item id carries the row
	 * position. Groups 11 to 19 are handled there by number.
	 */
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;

	/**
	 * Static and shared by all instances; onCreate asks it for the classic action bar background.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();
	static boolean debugEnabled = true;

	/**
	 * Posted on the seek bar by updateSeekBar, one second ahead, while the service is playing.
	 */
	Runnable progressUpdater = new ProgressUpdateRunnable(this);

	/**
	 * List scroll state: saved in onSaveInstanceState, read back in onRestoreInstanceState,
	 * applied once in onResume and then cleared.
	 */
	private Parcelable listState;
	
	/**
	 * True while the track info dialog is up. It is saved in the bundle, and after a restart it
	 * makes onCreate load the playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Compared with stream URIs by isNewHtml: a URI equal to it gets empty metadata without
	 * starting a task. Saved and restored with the instance state.
	 */
	volatile String failedItemPath;
	/**
	 * Set in onCreateOptionsMenu only when the refresh item stays in the menu. showProgress and
	 * hideProgress swap its action view; while it is null, a spinner request waits in
	 * progressPending.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Scroll offset of the track info text, saved while the dialog shows and reapplied through a
	 * posted runnable in onPrepareDialog.
	 */
	int trackInfoScrollY;

	private View trackInfoView;

	/**
	 * Texts for the track info dialog, filled by setTrackInfo and kept across restarts.
	 * onPrepareDialog hides the heading, line and text of each section whose value is null or
	 * empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoPath;

	private Audio66963$AudioServiceReceiver audioServiceReceiver;
	private Audio66963$SetRingtoneReceiver ringtoneReceiver;
	private Audio66963$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and cleared in onStop; releaseCacheService also clears it.
	 */
	CacheSyncAltTask trackInfoTask;

	/**
	 * Set when showProgress ran before the options menu existed; onCreateOptionsMenu then calls
	 * showProgress again.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the options menu; onCreate sets it for expandable playlists.
	 */
	private boolean needRefreshAction;
	boolean audioBound = false;
	/**
	 * Set just before each bindService so that onStart and playTrack do not bind a second time;
	 * onStop unbinds when it or audioBound is set, and clears both.
	 */
	private boolean serviceBinding = false;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Looked up lazily; updatePlayButtons keeps exactly one of the two visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Created with the activity on the UI thread, so runnables posted here from loader callbacks
	 * run on that thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Blinks the current time view through ToggleVisibilityRunnable while playback is paused;
	 * startTimeBlinking and stopTimeBlinking control it.
	 */
	ProgressIndicator timeBlinker = new ProgressIndicator(new ToggleVisibilityRunnable(this));

	/**
	 * File name the playlist manager loads and saves this playlist under.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audio66963_playlist.json";
	private static final String PLAYLIST_FOLDER_WITHOUT_SLASH = "Audio66963";
	private static final String PLAYLIST_FOLDER = PLAYLIST_FOLDER_WITHOUT_SLASH
			+ "/";
	/**
	 * Appended to PLAYLIST_FOLDER to form the playlist id given to PlaylistBuilder in onCreate and
	 * in expandPlaylist.
	 */
	private static final String PLAYLIST_HASH = "playlist_483263_499528_66963";
	/**
	 * One day: 1000*60*60*24 = 86,400,000 ms, which fits an int before widening to long. Passed as
	 * the maximum playlist age on normal loads.
	 */
	private static final long CACHE_INTERVAL_MILLISECS = 1000*60*60*24;
	/**
	 * Bundle keys: onSaveInstanceState writes and onCreate reads each value under the same
	 * constant, so renaming one side loses that value after a restart.
	 */
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String STATUS_TEXT = "StatusText";
	private static final String NEEDS_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PROGRESS_PENDING = "StartProgressWhenActionReady";
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String LIST_STATE = "listState";
	/**
	 * Keys in the activity's own preferences: the scroll position written by savePreferences and
	 * read by refreshList, plus the playlist's player state and current track.
	 */
	private static final String PREFERENCE_LIST_INDEX = "listIndex";
	private static final String PREFERENCE_LIST_TOP = "listTop";
	private static final String PREFERENCE_PLAYER_STATE = "playerState";
	private static final String PREFERENCE_CURRENT_TRACK = "currentTrack";
	private static final String SHARE_HISTORY_FILE_NAME = "share_history.xml";
	/**
	 * Same value as EXTRA_TRACK_INDEX; playTrack uses this name and onClick the other.
	 */
	private static final String TRACK_INDEX = "azmah.music.classic.extra.TRACK_INDEX";
	private static final String PLAYER_TYPE = "azmah.music.classic.extra.PLAYER_TYPE";
	private static final String AUDIO_ACTION_START = "azmah.music.classic.audio.action.START";
	/**
	 * Actions for the three receivers' filters; each must equal the receiver's own copy, because
	 * the receivers test the action with equals.
	 */
	private static final String AUDIO_STATE_CHANGED_ACTION = "azmah.music.classic.broadcast.STATE_CHANGED";
	private static final String AUDIO_NOW_PLAYING_TEXT_CHANGED_ACTION = "azmah.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String AUDIO_POSITION_CHANGED_ACTION = "azmah.music.classic.broadcast.POSITION_CHANGED";
	private static final String AUDIO_TRACK_CHANGED_ACTION = "azmah.music.classic.broadcast.TRACK_CHANGED";
	private static final String AUDIO_ERROR_ACTION = "azmah.music.classic.broadcast.ERROR";
	private static final String RING_TONE_SET = "azmah.music.classic.SetRingtoneService.RINGTONE_SET";
	private static final String RINGTONE_SET_ERROR = "azmah.music.classic.SetRingtoneService.ERROR";
	private static final String RINGTONE_TYPE = "azmah.music.classic.SetRingtoneService.RINGTONE_TYPE";
	private static final String AUDIO_FOLDER = "azmah.music.classic.SetRingtoneService.AUDIO_FOLDER";
	private static final String AUDIO_ITEM = "azmah.music.classic.SetRingtoneService.AUDIO_ITEM";
	/**
	 * Extras of the expand request: resource ids of the four track arrays, then the file name, the
	 * save flag and the maximum age used by loadPlaylist.
	 */
	private static final String FILES_RES_ID_EXTRA = "azmah.music.classic.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "azmah.music.classic.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "azmah.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "azmah.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String FILENAME_EXTRA = "azmah.music.classic.PlaylistManager.extra.FILENAME";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "azmah.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String MAX_AGE_MILLISECONDS_EXTRA = "azmah.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_TRACK_INDEX = "azmah.music.classic.extra.TRACK_INDEX";
	private static final String EXTRA_FROM_URI = "azmah.music.classic.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "azmah.music.classic.extra.AUTOPLAY";
	/**
	 * Actions sent to Audio66963_PlaylistManager; the broadcast names below are what
	 * PlaylistManagerReceiver listens for.
	 */
	private static final String PLAYLIST_SAVE_ACTION = "azmah.music.classic.Audio66963.PlaylistManager.action.SAVE";
	private static final String PLAYLIST_EXPAND_ACTION = "azmah.music.classic.Audio66963.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_LOAD_ACTION = "azmah.music.classic.Audio66963.PlaylistManager.action.LOAD";
	private static final String PLAYLIST_BROADCAST_BASE = "azmah.music.classic.Audio66963.PlaylistManager.broadcast.";
	private static final String PLAYLIST_LOADED_ACTION = PLAYLIST_BROADCAST_BASE
			+ "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = PLAYLIST_BROADCAST_BASE
			+ "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED_ACTION = PLAYLIST_BROADCAST_BASE
			+ "PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED_ACTION = PLAYLIST_BROADCAST_BASE
			+ "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_ERROR_ACTION = PLAYLIST_BROADCAST_BASE
			+ "ERROR";
	private static final String AUDIO_CACHE_DOWNLOAD_ACTION = "azmah.music.classic.AudioCache.action.DOWNLOAD";
	private static final String AUDIO_CACHE_DELETE_ACTION = "azmah.music.classic.AudioCache.action.DELETE";
	/**
	 * Shared preferences file holding the repeat and shuffle modes as enum names; setRepeatMode
	 * and setShuffleMode write them, getRepeatMode and getPlaylistMode read them.
	 */
	private static final String SERVICE_PREFERENCES = "azmah.music.classic.AudioActivity";
	private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Bound cache service or null. Download and delete fall back to start intents to
	 * AudioCacheService while it is null; cancel and value reset do nothing then.
	 */
	AudioCacheService cacheService;

	/**
	 * Bound player service, null before binding and after onDestroy; most uses check it directly
	 * or through isPlayingPlaylist.
	 */
	AudioService audioService;

	/**
	 * The screen's playlist. It stays null until onCreate builds it or the playlist manager
	 * delivers it, and PlaylistManagerReceiver replaces it on each load or expansion.
	 */
	Playlist playlist;

	PlaylistLoader playlistSource;

	/**
	 * Stays -1 until onCreate asks ActivityHelper for the theme id.
	 */
	int themeIndex = -1;

	/**
	 * These flags gate the context menu entries and their actions; the ringtone entry also needs
	 * phone service.
	 */
	private boolean ringtoneMenuEnabled = true;

	private boolean notificationMenuEnabled = true;

	private boolean alarmMenuEnabled = true;

	private boolean shareMenuEnabled = true;

	/**
	 * When false, onCreateOptionsMenu removes the share item instead of setting up its provider.
	 */
	private boolean shareActionEnabled = true;

	boolean cacheBound;

	/**
	 * Added to a list position to get a playlist index in clicks and context menus, and subtracted
	 * again by goto_current_track. At its default 0, positions and indexes are equal.
	 */
	private int listOffset;

	boolean blinkVisible = false;

	/**
	 * Last text given to setTrackTitle, kept even without a title view; saved in the bundle and
	 * compared with the no-track string by the audio receiver.
	 */
	String statusText;

	/**
	 * True when the resource tracks need the playlist manager; then onRestart resyncs and onStop
	 * saves through it.
	 */
	private boolean playlistExpandable;

	/**
	 * Asks refreshList to auto-play track 0 once; refreshList and finishResume clear it, and
	 * onCreate starts it as false.
	 */
	boolean pendingResume;

	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;

	private int displayRotation = -1;

	private TextView totalTimeView;

	private TextView trackTitleView;

	private ImageView backgroundImage;

	/**
	 * One Toast reused by showToast; each call replaces its text and shows it again.
	 */
	private Toast toast = null;

	public Audio66963() {
		super();
	}

	/**
	 * Bound in onStart and playTrack, unbound in onStop.
	 */
	private ServiceConnection playbackConnection = new Audio66963ServiceConnection(this);
	
	private ServiceConnection playlistConnection = new Audio66963CacheConnection(this);

	/**
	 * Static so that AudioServiceReceiver formats seek positions with the same TimeFormatter that
	 * updateSeekBar uses.
	 */
	static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Example: title "T", album "A" and year "Y" give "T (A, Y)". A shareable URI is appended
	 * after one space. With no title the URI is used alone, and a null item leaves the text empty.
	 * Only a non-empty result is wrapped in the listening_to string; otherwise "" is returned.
	 */
	private String buildListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				boolean hasAny = (hasAlbum || hasArtist || hasYear);
				text = title;
				// Example: no album, artist "B" and year "Y" give "T (B, Y)"; only a year gives "T
				// (Y)"; an album with an artist gives "T (A, B)".
				if (hasAny) {
					text = text + " (";
					if (hasAlbum) {
						text = text + album;
						if (hasArtist) {
							text = text + ", " + artist;
						}
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasArtist) {
						text = text + artist;
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasYear) {
						text = text + year;
					}
					text = text + ")";
				}
				boolean hasUri = item.hasShareableUri();
				if (hasUri) {
					if (text.length() > 0)
						text = text + " ";
					String uri = item.getUri();
					text = text + uri;
				}
			} else {
				// Here any non-empty URI is used; hasShareableUri is not consulted.
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					uri = item.getUri();
					text = uri;
				}
			}
		}
		// listening_to takes the built text as its one format argument.
		return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Checks mounted external storage, a playlist, a valid row and a non-live track in that order,
	 * each failure with its own long toast, then starts SetRingtoneService with the item, the
	 * playlist folder and the type.
	 */
	private void setRingtone(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					boolean isLiveStream = item.getType().isLiveStream();
					if (!isLiveStream) {
						boolean hasPhoneService = hasPhoneService();
						// A ringtone needs phone service; notification and alarm sounds are
						// allowed without it.
						if (hasPhoneService || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
		    				Intent intent = new Intent(this, SetRingtoneService.class);
		    				intent.putExtra(AUDIO_ITEM, (Parcelable)item);
		    				intent.putExtra(AUDIO_FOLDER, playlist.getFolder());
		    				intent.putExtra(RINGTONE_TYPE, ringtoneType);
		    				startService(intent);
		    			} else {
		    				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		    			}
	    			} else {
	    				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	    			}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the stored playlist file. maxAgeMilliseconds is passed
	 * through: one day on normal loads, 0 after a restart with track info up.
	 * PlaylistManagerReceiver handles the loaded and not-loaded replies.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent(PLAYLIST_LOAD_ACTION,
				null, this,
				Audio66963_PlaylistManager.class);
		intent.putExtra(
				FILENAME_EXTRA,
				PLAYLIST_FILE_NAME);
		intent
				.putExtra(
						MAX_AGE_MILLISECONDS_EXTRA,
						maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * The first call creates the adapter; later calls only swap in the current playlist. The
	 * scroll position saved by savePreferences is restored each time. Track 0 auto-plays only when
	 * pendingResume is set and the service is stopped or is paused on another playlist.
	 * pendingResume is then cleared, so this fires once.
	 */
	void refreshList(ListView listView) {
		if (listView != null) {
			BaseAdapter adapter = (BaseAdapter) getListAdapter();
			if (adapter == null) {
				adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio66963);
				setListAdapter(adapter);
			} else {
				// The only adapter set here is the PlaylistAdapter made on the first call, which
				// this cast relies on.
				PlaylistAdapter audioAdapter = (PlaylistAdapter) getListAdapter();
				if (audioAdapter != null) {
					audioAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt(PREFERENCE_LIST_INDEX, 0);
				int top = preferences.getInt(PREFERENCE_LIST_TOP, 0);
				getListView().setSelectionFromTop(index, top);
			}
			if (pendingResume && playlist != null && audioService != null) {
				boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: an idle service starts track 0; a service active on this same playlist
				// keeps playing untouched; one active on another playlist switches to track 0.
				if (audioService.isIdle() ||
						(audioService.isActive() && !playingPlaylist)) {
					playTrack(0);
				}
				pendingResume = false;
			}
		}
	}

	// Fills the track info fields from the item and its stream metadata.
	void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		// Only a non-null result other than the shared StreamMetadata.empty() object builds the
		// stream report; postTrackInfo(item, StreamMetadata.empty()) takes the plain branch.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				// Example: item title "Radio" and song title "Song" give "Radio", two line
				// separators, then "Song".
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			// Five lines: online or offline by a non-zero stream status, current and unique
			// listeners, peak listeners, maximum listeners and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
					.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are set empty, so onPrepareDialog hides those sections; the
		// item's description fills the description section.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoPath = item.getDescription();
	}

	/**
	 * Loader callbacks end here. The loader and pending item are cleared first, so a later
	 * onSaveInstanceState stores no finished request and onCreate does not treat the info as still
	 * loading; then PlaybackStartRunnable is posted with the result.
	 */
	void postTrackInfo(AudioItem item,
			StreamMetadata metadata) {
		loadTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new PlaybackStartRunnable(this, item, metadata));
		}
	}

	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies mode to the screen's playlist and to the service's playlist, reshuffling each for
	 * SHUFFLE, then updates the icon, stores the mode and shows message if it is non-empty.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		Playlist currentAudioPlaylist = null;
		if (playlist != null) {
			playlist.setShuffleMode(mode);
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			currentAudioPlaylist = audioService.getPlaylist();
		}
		if (currentAudioPlaylist != null) {
			currentAudioPlaylist.setShuffleMode(mode);
			if (mode == ShuffleMode.SHUFFLE) {
				boolean shuffle = true;
				if (playlist != null) {
					// A service playlist already in the screen playlist's order, such as the same
					// object just shuffled above, is not shuffled again.
					if (currentAudioPlaylist.hasSameOrder(playlist)) {
						shuffle = false;
					}
				}
				if (shuffle) {
					currentAudioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(SERVICE_PREFERENCES,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_PLAYLIST_MODE, mode.name());
				// commit writes synchronously; the stored name is what getPlaylistMode parses on
				// later reads.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	
	/**
	 * Sets repeat on the service itself and on the screen's playlist, then updates the icon,
	 * stores the mode and shows message if it is non-empty.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(SERVICE_PREFERENCES,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Example: isPlaying true while the service plays another playlist still shows play here, not
	 * pause.
	 */
	void updatePlayButtons(boolean isPlaying) {
		boolean isPlayingPlaylist = (isPlaying && isPlayingPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without a bound cache service or for a null or empty uri; otherwise true when a file
	 * exists at the cache path for uri.
	 */
	boolean isDownloaded(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getItemPath(uri)).exists();
	}

	/**
	 * True only for a non-null value that differs from failedItemPath; null is never new.
	 */
	boolean isNewHtml(String html) {
		boolean newHtml = false;
		if (html != null) {
			if (!html.equals(failedItemPath)) {
				newHtml = true;
			}
		}
		return newHtml;
	}

	/**
	 * Marks the track current, hands the service this playlist and starts it with the play action
	 * and index. A first play before binding also binds with that intent; once bound, the seek bar
	 * is refreshed at once. Nothing happens without a service or an item.
	 */
	void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// trackIndex is read as a list position, so the adapter must already exist; refreshList
		// creates it.
		AudioItem item = (AudioItem)getListAdapter().getItem(trackIndex);
		if (item != null) {
			if (audioService != null) {
	        	audioService.setPlaylist(playlist);
	        	audioService.refreshPlaylist();
	        	audioService.setResumePending(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						null, Audio66963.this,
						audioService.getClass());
				intent.putExtra(TRACK_INDEX,
						trackIndex);
				startService(intent);
				// Dropping the cached title view makes the next updateSeekBar set the title from
				// the service's now-playing text.
				trackTitleView = null;
				if (!audioBound) {
					// Set before bindService so that onStart does not bind again while this bind
					// is pending.
					serviceBinding = true;
					bindService(intent, playbackConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	// Hands the new playlist to the audio service, keeping its current track when it plays the same playlist.
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentAudioPlaylist = audioService.getPlaylist();
			if (currentAudioPlaylist != null) {
				Playlist.ensureInitialized();
				// If the service already holds this screen's playlist object, its index is kept;
				// otherwise the new list must be the same playlist, or nothing is changed at all.
				if (!currentAudioPlaylist.isSameInstance((Object) playlist)) {
					if (!currentAudioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = currentAudioPlaylist.getCurrentIndex();
					boolean isSame = false;
					// When the old index no longer points at the service's current item, that item
					// is looked up in the new list by item and then by URI; -1 from both leaves
					// the new list's index as it was.
					if (trackIndex != -1) {
						AudioItem item1 = currentAudioPlaylist.getItem(trackIndex);
						AudioItem item2 = audioService.getCurrentItem();
						isSame = AudioItem.isSameItem(item1, item2);
					}
					if (!isSame) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Reached whenever the service had a playlist and did not return above; the new
				// list takes the service's player state.
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				int duration = Toast.LENGTH_SHORT;
				toast = Toast.makeText(Audio66963.this, "", duration);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Display name for a RingtoneManager type, used in toasts; any other value throws
	 * IllegalArgumentException, and the callers here pass only the three types.
	 */
	private String ringtoneTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	/**
	 * The current time view, looked up on first use; stopTimeBlinking needs it set.
	 */
	TextView blinkView;
	
	final void setCurrentTime(String time) {
		if (blinkView == null) {
			blinkView = (TextView)findViewById(R.id.time_current);
		}
		if (blinkView != null) {
			blinkView.setText(time);
		}
	}

	/**
	 * Builds a playlist with no tracks added, the fixed id and the stored modes, makes it the
	 * manager's current playlist, then asks the manager to add the four resource arrays and save
	 * the result while the spinner runs. The local shadows the field: this.playlist changes only
	 * when PlaylistManagerReceiver gets the expanded broadcast. A null build shows a toast and
	 * redraws the list with the old playlist.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(PLAYLIST_EXPAND_ACTION, null,
				getApplicationContext(), Audio66963_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		Playlist playlist = builder.setId(PLAYLIST_FOLDER + PLAYLIST_HASH)
										.setExpandMode(ExpandMode.AUTOMATIC)
										.setShuffleMode(getPlaylistMode())
										.setRepeatMode(getRepeatMode())
										.setOwnerClassName(getClass().getName())
										.build();
		if (playlist != null) {
			Audio66963_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(FILES_RES_ID_EXTRA,
					R.array.Audio66963_track_files);
			intent.putExtra(TITLES_RES_ID_EXTRA,
					R.array.Audio66963_track_titles);
			intent.putExtra(DESCRIPTIONS_RES_ID_EXTRA,
					R.array.Audio66963_track_descriptions);
			intent.putExtra(TRACK_TYPES_RES_ID_EXTRA,
					R.array.Audio66963_track_types);
			intent.putExtra(FILENAME_EXTRA, PLAYLIST_FILE_NAME);
			intent.putExtra(SAVE_AFTER_EXPANDING_EXTRA, true);
			startService(intent);
			showProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * statusText is stored even when the view is missing, so the title can be restored after a
	 * restart.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Reads the stored name, OFF by default. valueOf never returns null, so the playlist and
	 * service fallbacks are reached only if getSharedPreferences gave null; a stored name that is
	 * not a RepeatMode constant throws.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(SERVICE_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString(PREFERENCE_REPEAT_MODE, RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the default.
	 */
	final ShuffleMode getPlaylistMode() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(SERVICE_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = ShuffleMode.valueOf(prefs.getString(PREFERENCE_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getShuffleMode();
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Stores the first visible row and its pixel offset so refreshList can restore the scroll with
	 * setSelectionFromTop. Example: row 7 scrolled up 30 px stores index 7 and top -30; an empty
	 * list stores 0 and 0. With a playlist, its player state and current index are stored as well.
	 */
	private void savePreferences() {
		int index = getListView().getFirstVisiblePosition();
		View firstItemView = getListView().getChildAt(0);
		int top = (firstItemView == null) ? 0 : firstItemView.getTop();

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt(PREFERENCE_LIST_INDEX, index);
				editor.putInt(PREFERENCE_LIST_TOP, top);
				if (playlist != null) {
					editor.putString(PREFERENCE_PLAYER_STATE, playlist.getPlayerState().name());
					editor.putInt(PREFERENCE_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Tells whether playback belongs to this screen; the receivers and button handlers use it
	 * before acting on the service.
	 */
	final boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Does nothing until blinkView has been looked up. After stopping, it leaves the current
	 * time visible.
	 */
	void stopTimeBlinking() {
		if (timeBlinker != null && blinkView != null) {
			timeBlinker.stop();
			blinkView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * A missing TelephonyManager counts as phone service; only PHONE_TYPE_NONE gives false, which
	 * blocks setting a ringtone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephony  = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Prefers what a prepared service plays: its now-playing text unless that is the no-track
	 * string, then a shareable URI. Otherwise the playlist's current item goes through
	 * buildListeningText, and if both give nothing the app label is shared. Example: now playing
	 * "X" without a shareable URI shares listening_to with "X".
	 */
	private Intent createShareIntent() {
		String listeningToText = "";
						
		if (audioService != null && audioService.isPrepared()) {
			String messageText = "";
			
			String name = audioService.getNowPlayingText();
			if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
				messageText = getString(R.string.listening_to, name);
			}
			AudioItem item = audioService.getCurrentItem();
			boolean hasUri = (item != null && item.hasShareableUri());
			if (hasUri) {
				if (messageText.length() > 0) messageText += " ";
				String uri = item.getUri();
				messageText += uri;
			}
			listeningToText = messageText;
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			listeningToText = buildListeningText(playlist.getCurrentItem());
		}
		
		if (listeningToText.length() == 0) {
			
			listeningToText = getString(R.string.listening_to,
					ActivityHelper.getAppTitle(Audio66963.this, themeIndex));
			
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
		return intent;
	}

	/**
	 * With no menu yet, the request waits in progressPending and onCreateOptionsMenu replays it.
	 */
	private void showProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * progressPending is cleared too, so a menu built later shows no stale spinner.
	 */
	final void hideProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}
	
	SeekBar seekBar;

	/**
	 * Looks the seek bar up on each call, since onStop sets it to null, and enables it only for
	 * this screen's playback. With a prepared service, max, position and total follow the service,
	 * -1 shows as 0:00 and the play buttons are updated; unprepared, the bar sits at 0. A new seek
	 * listener is attached on every call.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// Sets the title only when no title view is cached, which holds at first and
					// after playTrack or onStop dropped it.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int current = audioService.getCurrentPosition();
					if (current != -1) {
						seekBar.setProgress(current);
						setCurrentTime(TimeFormatter.format(current));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTime(TimeFormatter.format(total));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Position polling is scheduled only while playing; paused progress is
						// driven by timeBlinker.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));

				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * The manager saves its static current playlist, so that is pointed at this screen's playlist
	 * before the intent goes out.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(PLAYLIST_SAVE_ACTION,
				null, Audio66963.this,
				Audio66963_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA,
				PLAYLIST_FILE_NAME);
		Audio66963_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	void startTimeBlinking() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	/**
	 * Shows the stored modes, not the playlist's own.
	 */
	void updateIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play hands the service this playlist and plays the current index, or 0 without a playlist;
	 * pause and stop only send actions. Previous and next go to the service when it plays this
	 * playlist, and otherwise only move the playlist's index and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
		        	audioService.refreshPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio66963.this, audioService.getClass());
					if (playlist != null)
						intent.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
					else
						intent.putExtra(EXTRA_TRACK_INDEX, 0);
					intent.putExtra(PLAYER_TYPE, 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio66963.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio66963.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio66963.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio66963.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode mode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
				// toast.
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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
	 * The group id picks the action, and the item id plus listOffset gives the playlist index.
	 * Item id -1 and unknown groups go to the superclass. The result is true for each handled
	 * group, even when a check stops the action.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = true;
		int itemId = item.getItemId();
		if (itemId != -1) {
			switch (item.getGroupId()) {
			case MENU_GROUP_RINGTONE:
				if (ringtoneMenuEnabled)
					setRingtone(listOffset + itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case MENU_GROUP_NOTIFICATION:
				if (notificationMenuEnabled)
					setRingtone(listOffset + itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MENU_GROUP_ALARM:
				if (alarmMenuEnabled)
					setRingtone(listOffset + itemId, RingtoneManager.TYPE_ALARM);
				break;
			case MENU_GROUP_SHARE:
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listOffset + itemId);
						if (audioItem != null) {
							String listeningToText = buildListeningText(audioItem);
							
							if (listeningToText.length() == 0) {
								
								listeningToText = getString(R.string.listening_to,
										ActivityHelper.getAppTitle(this, themeIndex));
								
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				break;
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listOffset + itemId);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						// onPrepareDialog reads pendingItem for the progress dialog and starts the
						// loader from there.
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listOffset + itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
						// A bound cache service is called directly; otherwise a download intent
						// carries the URI and the autoplay flag. Live streams and items that are
						// not downloadable are skipped.
						if (cacheService != null) {
							boolean overwrite = false;
							boolean autoplay = true;
							cacheService.downloadFile(audioItem.getUri(), overwrite, autoplay);
						} else {
							Intent intent = new Intent(AUDIO_CACHE_DOWNLOAD_ACTION, null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, audioItem.getUri());
							intent.putExtra(EXTRA_AUTOPLAY, true);
							startService(intent);
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listOffset + itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
						if (cacheService != null) {
							boolean overwrite = false;
							boolean autoplay = false;
							cacheService.downloadFile(audioItem.getUri(), overwrite, autoplay);
						} else {
							Intent intent = new Intent(
									AUDIO_CACHE_DOWNLOAD_ACTION,
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, audioItem.getUri());
							intent.putExtra(EXTRA_AUTOPLAY, false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(listOffset + itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			case 14:
				playTrack(listOffset + itemId);
				break;
			case 15:
				playTrack(listOffset + itemId);
				break;
			case 16:
				// Pause and stop act only on the row that is the current track of this screen's
				// playback.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(listOffset + itemId)) {
					audioService.refreshPlaylist();
					audioService.setResumePending(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio66963.this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(listOffset + itemId)) {
					audioService.refreshPlaylist();
					audioService.setResumePending(false);
					Intent intent = new Intent(audioService.getStopAction(), null, Audio66963.this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				// On this screen's current track the service seeks to 0 and the cached value is
				// reset; on other rows only the cached value is reset, which needs the cache
				// service. The list is redrawn only if something changed.
				if (audioService != null && playlist != null) {
					boolean updated = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(listOffset + itemId)) {
						audioService.refreshPlaylist();
						audioService.setResumePending(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemValue(playlist.getItemUri(listOffset + itemId), 0);
						}
						updated = true;
					} else if (cacheService != null) {
						cacheService.setItemValue(playlist.getItemUri(listOffset + itemId), 0);
						updated = true;
					}
					if (updated) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listOffset + itemId);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.getUri());
						} else {
							Intent intent = new Intent(AUDIO_CACHE_DELETE_ACTION, null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Inflates the controls, wires the buttons, sets up the action bar and list, and restores
	 * saved fields. Then, unless the manager is already loading or expanding, an expandable
	 * playlist is requested from the manager and a plain one is built from the resource arrays and
	 * shown. If the manager is busy, the flags are computed on a fresh start and the spinner shows
	 * during an expansion.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		
		ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
		if (placeholder != null) {
			placeholder.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id the inflated layout already has.
			placeholder.setInflatedId(ViewStub.NO_ID);
			final View inflatedView = placeholder.inflate();
			if (inflatedView == null) {
				placeholder.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView) inflatedView.findViewById(R.id.track_title);
				if (trackTitle != null) {
					// Color.parseColor may reject the string with IllegalArgumentException; the title
					// then keeps its layout color.
					try {
						String trackTitleColor = "#bebebe";
						trackTitle.setTextColor(Color.parseColor(trackTitleColor));
					} catch (IllegalArgumentException ex) {
						//ignore
					}
				}
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		View btn = findViewById(R.id.prev);
		if (btn != null) {
			ImageButton prevButton = (ImageButton) btn;
			prevButton.setOnClickListener(this);
		}
		btn = findViewById(R.id.next);
		if (btn != null) {
			ImageButton nextButton = (ImageButton) btn;
			nextButton.setOnClickListener(this);
		}
		btn = findViewById(R.id.indicator_shuffle_box);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = findViewById(R.id.indicator_repeat_box);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		if (themeIndex == -1)
			themeIndex = ActivityHelper.getThemeId(this);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActivityHelper.setupActionBar(actionBar, false, themeHelper.getThemeResource(this, "classic"));
			ActivityHelper.applyTheme(this, actionBar, themeIndex);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio66963_background_image);
		}

		boolean wasShowingTrackInfo = false;
		if (savedInstanceState != null) {
			wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			failedItemPath = savedInstanceState.getString(LAST_BAD7_HTML);
			String message = "got mLastBad7Html: " + failedItemPath;
			// A saved pending item means a track info request was running, so it counts as showing
			// track info.
			pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingItem != null) {
				wasShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoPath = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(Audio66963.STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean(PROGRESS_PENDING);
			needRefreshAction = savedInstanceState.getBoolean(NEEDS_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		} 
		pendingResume = false;
		if (!Audio66963_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio66963_track_types, R.array.Audio66963_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: a normal start accepts a stored playlist up to 86,400,000 ms old; a
				// restart with track info up passes 0.
				long maxAgeMilliseconds = CACHE_INTERVAL_MILLISECS;
				if (wasShowingTrackInfo || showingTrackInfo) {
					maxAgeMilliseconds = 0;
				} 
				loadPlaylist(maxAgeMilliseconds);
			} else {
				PlaylistBuilder builder = new PlaylistBuilder(this);
				playlist = builder.setId(PLAYLIST_FOLDER + PLAYLIST_HASH)
					.addTracks(Audio66963.this, R.array.Audio66963_track_files, R.array.Audio66963_track_titles, R.array.Audio66963_track_descriptions, R.array.Audio66963_track_types)
					.setExpandMode(ExpandMode.AUTOMATIC)
					.setShuffleMode(getPlaylistMode())
					.setRepeatMode(getRepeatMode())
					.setOwnerClassName(getClass().getName())
					.build();
				refreshList(listView);
			}
		} else {
			// On a restart the flags came from the bundle; only a fresh start computes them here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio66963_track_types, R.array.Audio66963_track_files);
				needRefreshAction = playlistExpandable;
			}
			boolean isExpanding = Audio66963_PlaylistManager.isExpanding(this);
			if (isExpanding) {
				showProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		WindowHelper.configureWindow(this);
        
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }
	}

	/**
	 * Entries are added only for a valid playlist row. The item id is the list position, so
	 * onContextItemSelected adds listOffset back.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = listOffset + info.position;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(MENU_GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(MENU_GROUP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
					menu.add(MENU_GROUP_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(MENU_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
    /**
     * Activity.showDialog creates each id once and reuses it, while onPrepareDialog fills the
     * content every time; that is why the info view is kept in trackInfoView.
     */
    @Override 
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 0:
              dialog = DialogFactory.createDefaultDialog(this);
              break;

            case DIALOG_TRACK_INFO:

              trackInfoView =
              LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
              dialog = 
                  new AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new ClearFlagOnClickListener(this))
                  .setOnCancelListener(new ClearFlagOnCancelListener(this))
                  .create();
              break;
              
            case DIALOG_GETTING_TRACK_INFO:
              ProgressDialog progressDialog = new ProgressDialog(this);
              dialog = progressDialog;
              progressDialog.setMessage(getString(R.string.getting_track_info));
              progressDialog.setIndeterminate(true);
              // Cancelling the progress dialog goes to CancelTaskOnCancelListener.
              progressDialog.setOnCancelListener(new CancelTaskOnCancelListener(this));
              break;
              
            default:
                dialog = super.onCreateDialog(id);
                break;
          }
          return dialog;
      }	

	/**
	 * The share provider gets an intent built now, so its text reflects playback when the menu is
	 * created. The default menu is appended after the screen's items, and the refresh item is kept
	 * only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getSupportMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);
		if(shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName(SHARE_HISTORY_FILE_NAME);
					Intent intent = createShareIntent();
					provider.setShareIntent(intent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		mi.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Cancels any running info loader and drops the service and the pending item; the background
	 * drawable is cleared from the image view.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		
		AudioService svc = audioService;
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;
		audioService = null;
		
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		int adjustedPosition = listOffset + position;
		// Negative positions are ignored.
		if (adjustedPosition >= 0)
			playTrack(adjustedPosition);
		super.onListItemClick(list, view, position, id);
	}

	/**
	 * Shuffle items leave result false, so after the mode change they still go to ActivityHelper
	 * and then to the superclass. Repeat items count as handled only with a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Audio66963.this, audioService.getClass());
				startService(intent);
			}
			result = true;
			break;
		case R.id.refresh:
			savePreferences();
			expandPlaylist();
			result = true;
			break;
		case R.id.share:
			Intent intent = createShareIntent();
			startActivity(intent);
			result = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService svc = audioService;
				// Scrolls to the service's current index minus listOffset; with no current track,
				// a toast says so.
				if (isPlayingPlaylist() && svc.getPlaylist().getCurrentIndex() != -1) {
					getListView().setSelection(svc.getPlaylist().getCurrentIndex() - listOffset);
					result = true;
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		}
		if (!result) {
			if (!ActivityHelper.handleOptionsItemSelected(this, item)) {
				result = super.onOptionsItemSelected(item);
			} else {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Stores the scroll position and playlist state on each pause so that refreshList can restore
	 * them.
	 */
	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
		savePreferences();
		configChanging = false;
	}
	
	/**
	 * For track info, each section shows only with a non-empty value. For getting info, a loader
	 * is chosen by item kind: live streams use MetadataTask2 unless isNewHtml rejects the URI,
	 * assets use MetadataLoader and other items AudioFileLoader; on failure a runnable is posted
	 * to the UI thread.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == DIALOG_TRACK_INFO) {
          if(showingTrackInfo && trackInfoView != null) {
            TextView titleTextView =
              (TextView)trackInfoView.findViewById(R.id.title_text);
            if(titleTextView != null) {
              if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                titleTextView.setText(trackInfoTitle);
              } else {
                titleTextView.setText(getString(R.string.track_has_no_title));
              }
            }
            
            View artistHeadingView =
              trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView =
              trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView =
              (TextView)trackInfoView.findViewById(R.id.artist_text);
              
            if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
              if(artistHeadingView != null)
                artistHeadingView.setVisibility(View.VISIBLE);
              if(artistLineView != null)
                artistLineView.setVisibility(View.VISIBLE);
              if(artistTextView != null) {
                artistTextView.setText(trackInfoArtist);
                artistTextView.setVisibility(View.VISIBLE);
              }
            } else {
              if(artistHeadingView != null)
                artistHeadingView.setVisibility(View.GONE);
              if(artistLineView != null)
                artistLineView.setVisibility(View.GONE);
              if(artistTextView != null)
                artistTextView.setVisibility(View.GONE);
            }
            
            
            View albumHeadingView =
              trackInfoView.findViewById(R.id.album_heading);
            View albumLineView =
              trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView =
              (TextView)trackInfoView.findViewById(R.id.album_text);
              
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
              if(albumHeadingView != null)
                albumHeadingView.setVisibility(View.VISIBLE);
              if(albumLineView != null)
                albumLineView.setVisibility(View.VISIBLE);
              if(albumTextView != null) {
                albumTextView.setText(trackInfoAlbum);
                albumTextView.setVisibility(View.VISIBLE);
              }
            } else {
              if(albumHeadingView != null)
                albumHeadingView.setVisibility(View.GONE);
              if(albumLineView != null)
                albumLineView.setVisibility(View.GONE);
              if(albumTextView != null)
                albumTextView.setVisibility(View.GONE);
            }
            
            View yearHeadingView =
              trackInfoView.findViewById(R.id.year_heading);
            View yearLineView =
              trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView =
              (TextView)trackInfoView.findViewById(R.id.year_text);
              
            if(trackInfoYear != null && trackInfoYear.length() > 0) {
              if(yearHeadingView != null)
                yearHeadingView.setVisibility(View.VISIBLE);
              if(yearLineView != null)
                yearLineView.setVisibility(View.VISIBLE);
              if(yearTextView != null) {
                yearTextView.setText(trackInfoYear);
                yearTextView.setVisibility(View.VISIBLE);
              }
            } else {
              if(yearHeadingView != null)
                yearHeadingView.setVisibility(View.GONE);
              if(yearLineView != null)
                yearLineView.setVisibility(View.GONE);
              if(yearTextView != null)
                yearTextView.setVisibility(View.GONE);
            }
            
            View shoutcastHeadingView =
              trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView =
              trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView =
              (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
              
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
              if(shoutcastHeadingView != null)
                shoutcastHeadingView.setVisibility(View.VISIBLE);
              if(shoutcastLineView != null)
                shoutcastLineView.setVisibility(View.VISIBLE);
              if(shoutcastTextView != null) {
                shoutcastTextView.setText(trackInfoShoutcast);
                shoutcastTextView.setVisibility(View.VISIBLE);
              }
            } else {
              if(shoutcastHeadingView != null)
                shoutcastHeadingView.setVisibility(View.GONE);
              if(shoutcastLineView != null)
                shoutcastLineView.setVisibility(View.GONE);
              if(shoutcastTextView != null)
                shoutcastTextView.setVisibility(View.GONE);
            }
            
            View descriptionHeadingView =
              trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView =
              trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView =
              (TextView)trackInfoView.findViewById(R.id.description_text);
              
            if(trackInfoPath != null && trackInfoPath.length() > 0) {
              if(descriptionHeadingView != null)
                descriptionHeadingView.setVisibility(View.VISIBLE);
              if(descriptionLineView != null)
                descriptionLineView.setVisibility(View.VISIBLE);
              if(descriptionTextView != null) {
                descriptionTextView.setText(trackInfoPath);
                descriptionTextView.setVisibility(View.VISIBLE);
                final ScrollView scrollView =
                  (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null) {
                	// Posted so that the scroll runs after the dialog has laid out the text.
                	scrollView.post(new ScrollToSavedOffsetRunnable(this, scrollView));
                }
              }
            } else {
              if(descriptionHeadingView != null)
                descriptionHeadingView.setVisibility(View.GONE);
              if(descriptionLineView != null)
                descriptionLineView.setVisibility(View.GONE);
              if(descriptionTextView != null)
                descriptionTextView.setVisibility(View.GONE);
            }
          }
        } else if(id == DIALOG_GETTING_TRACK_INFO) {
          if(pendingItem != null) {
            AudioItem item = pendingItem;
            if(item.getType().isLiveStream()) {
              String from_uri = item.getUri();
              boolean newHtml = isNewHtml(from_uri);
              if(newHtml) {
                pendingItem = item;
                AudioItemListener cb = new AudioItemListener(this, item);
                MetadataTask2 task = new MetadataTask2(cb);
                loadTask = task;
                task.execute(new String[] {from_uri});
              } else {
                // A URI equal to failedItemPath gets empty metadata without a network task.
                postTrackInfo(item, StreamMetadata.empty());
              }
            } else {
              pendingItem = item;
              TrackInfoCallbackImpl cb = new TrackInfoCallbackImpl(this, item);
              if(item.isAsset()) {
                MetadataLoader media = new MetadataLoader(cb);
            	loadTask = media;
                try {
                  String from_uri = item.getUri();
                  String folder = (playlist != null) ? playlist.getFolder() : null;
                  if(folder != null && !"".equals(folder)) {
                    // Example: folder "music" and URI "a.mp3" open the asset "music/a.mp3".
                    from_uri = folder + "/" + from_uri;
                  }
                  AssetFileDescriptor descriptor = getAssets().openFd(from_uri);
                  media.execute(new AssetFileDescriptor[] {descriptor});
                } catch(IOException ex) {
                  // If the asset cannot be opened, the request is dropped and
                  // ShowTrackInfoRunnable is posted with the item alone.
                  ex.printStackTrace();
                  loadTask = null;
                  pendingItem = null;

                  if(uiHandler != null)
                    uiHandler.post(new ShowTrackInfoRunnable(this, item));
                }
              } else {
                AudioFileLoader task = new AudioFileLoader(cb);
            	loadTask = task;
                task.execute(new String[] {item.getUri()});
              }
            }
          } else {
            // With no pending item, a runnable reports that no info could be fetched.
            if(uiHandler != null)
              uiHandler.post(new UnableToGetInfoRunnable(this));
          }
        }
    }

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
	 * shows.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem submenuItem = subMenu.findItem(getPlaylistMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int itemId = R.id.repeat_mode_off;
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem submenuItem = subMenu.findItem(itemId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Item whose info is being fetched; saved in the bundle so that onCreate can tell a request
	 * was running.
	 */
	AudioItem pendingItem;
	/**
	 * Running info loader; cancelled in onDestroy and cleared by postTrackInfo and
	 * resetTrackInfoTask.
	 */
	MetadataListener loadTask;
					
	/**
	 * For expandable playlists only: status EXPANDED expands again, SAVED reloads with the one-day
	 * limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus status = Audio66963_PlaylistManager.getPlaylistStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(CACHE_INTERVAL_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable(LIST_STATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applied once and cleared, so a later resume does not jump back.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Saves the list scroll, the pending request, the track info texts and the flags. The dialog's
	 * scroll offset is read from its view and saved only while it shows; onCreate reads 0
	 * otherwise.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable(LIST_STATE, listState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		savedInstanceState.putString(LAST_BAD7_HTML, failedItemPath);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView =
			      trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoPath);
		savedInstanceState.putBoolean(PROGRESS_PENDING, progressPending);
		savedInstanceState.putBoolean(NEEDS_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}
	
	/**
	 * Binds the player service unless it is bound or binding, registers each receiver only when
	 * its field is null (onStop nulls them), then refreshes the seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);
		ActionBar actionBar = getSupportActionBar();
		ActivityHelper.updateActionBar(actionBar, themeIndex);
		playerType = PodcastPreferences.getPlayerType(this);
		if (!audioBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(AUDIO_ACTION_START, null, this, AudioService.class);
			intent.putExtra(PLAYER_TYPE, 0);
			// BIND_AUTO_CREATE creates the service if it is not running.
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					AUDIO_STATE_CHANGED_ACTION);
			filter.addAction(AUDIO_NOW_PLAYING_TEXT_CHANGED_ACTION);
			filter.addAction(AUDIO_POSITION_CHANGED_ACTION);
			filter.addAction(AUDIO_TRACK_CHANGED_ACTION);
			filter.addAction(AUDIO_ERROR_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio66963$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver,
						filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					RING_TONE_SET);
			filter.addAction(RINGTONE_SET_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio66963$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver,
						filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					PLAYLIST_LOADED_ACTION);
			filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
			filter.addAction(PLAYLIST_SAVED_ACTION);
			filter.addAction(PLAYLIST_EXPANDED_ACTION);
			filter.addAction(PLAYLIST_ERROR_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio66963$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver,
						filter);
			}
		}
		
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is saving or expanding, cancels the
	 * cache-sync task, unbinds, unregisters the three receivers, drops cached views so they are
	 * looked up again, and hides the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio66963_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// Unbinds also while a bind is pending, so the connection does not outlive the stop.
		if (audioBound || serviceBinding) {
			unbindService(playbackConnection);
			audioBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;
		hideProgress();
		ActivityTracker.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService svc = audioService;
	}


	// The helpers reach the screen through these static members. Several names mislead; the
	// comment on each says what it does.

	/**
	 * Left from a removed status read; does nothing.
	 */
	static void updateStatus() {
	}

	/**
	 * The debug flag, not a track index.
	 */
	static boolean getCurrentIndex() {
		return debugEnabled;
	}

	/**
	 * Starts the blinking of the current time (the service was found paused).
	 */
	static void updatePlayButtons(Audio66963 activity) {
		activity.startTimeBlinking();
	}

	/**
	 * The auto-play held back until binding: plays track 0.
	 */
	static void resumePending(Audio66963 activity) {
		activity.playTrack(0);
	}

	/**
	 * Stops refreshList from auto-playing track 0.
	 */
	static void finishResume(Audio66963 activity) {
		activity.pendingResume = false;
	}

	/**
	 * Refreshes the shuffle and repeat indicators.
	 */
	static void updateControls(Audio66963 activity) {
		activity.updateIndicators();
	}

	/**
	 * Clears the cache-sync task field.
	 */
	static void releaseCacheService(Audio66963 activity) {
		activity.trackInfoTask = null;
	}

	/**
	 * Posts the stream track info to the UI thread.
	 */
	static void onTrackInfoReceived(Audio66963 activity, AudioItem item, StreamMetadata info) {
		activity.postTrackInfo(item, info);
	}

	/**
	 * True when the item's file is in the cache.
	 */
	static boolean isProtected(Audio66963 activity, String uri) {
		return activity.isDownloaded(uri);
	}

	/**
	 * Clears the info loader field without cancelling it.
	 */
	static void resetTrackInfoTask(Audio66963 activity) {
		activity.loadTask = null;
	}

	/**
	 * Clears the pending item, not the track info fields.
	 */
	static void clearTrackInfo(Audio66963 activity) {
		activity.pendingItem = null;
	}

	/**
	 * Fills the track info fields; it does not post (the instance postTrackInfo does).
	 */
	static void postTrackInfo(Audio66963 activity, AudioItem item, StreamMetadata info) {
		activity.setTrackInfo(item, info);
	}

	/**
	 * Resets the track info scroll offset; the refresh spinner is hidden by hideProgress().
	 */
	static void hideProgress(Audio66963 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * The "is this URI new" test; its callers drop the result.
	 */
	static boolean requestCacheLoad(Audio66963 activity, String uri) {
		return activity.isNewHtml(uri);
	}

}
