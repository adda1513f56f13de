/*
 * Shows a track list defined in resource arrays as a playable playlist, with play, pause, seek,
 * shuffle and repeat controls driven by a bound AudioService. An expandable list is loaded,
 * expanded and saved by the Audio66821_PlaylistManager service. Broadcasts from that manager and
 * from the audio and ring tone services reach receivers that read and write this activity's
 * package-visible fields. Shuffle and repeat modes live in a private preferences file, and the
 * list scroll position lives in the activity's own preferences. Row context menus offer ring tone,
 * share and track info actions; track info runs a background fetch behind a progress dialog.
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

public class Audio66821 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Keys for the bundle written in onSaveInstanceState. onCreate reads most of them back, while
	 * the list state key is read in onRestoreInstanceState.
	 */
	private static final String STATE_KEY_GETTING_INFO = "GettingTrackInfo";
	private static final String STATE_KEY_LAST_BAD7_HTML = "LastBad7Html";

	private static final String STATE_KEY_LIST_STATE = "listState";
	private static final String STATE_KEY_SHOW_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_KEY_TRACK_INFO_DESC = "TrackInfoDescription";
	private static final String STATE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_KEY_START_REFRESH = "StartProgressWhenActionReady";
	private static final String STATE_KEY_NEED_REFRESH = "NeedRefreshAction";
	private static final String STATE_KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Private preferences file that holds the shuffle and repeat mode names; list position and
	 * player state go to getPreferences instead.
	 */
	private static final String PREFS_NAME = "azmah.music.classic.AudioActivity";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Id given to every playlist this activity builds, both the one built from resources and the
	 * empty one sent for expansion.
	 */
	private static final String PLAYLIST_ID = "Audio66821/playlist_483263_499528_66821";
	/**
	 * JSON file the playlist manager loads from, saves to, and saves into after expanding.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audio66821_playlist.json";
	private static final String EXTRA_TRACK_INDEX = "azmah.music.classic.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "azmah.music.classic.extra.PLAYER_TYPE";

	static boolean DEBUG = true;

	/**
	 * The playlist shown in the list. The playlist manager receiver replaces it after a load or an
	 * expansion, and isPlayingPlaylist compares it with the service's playlist.
	 */
	Playlist playlist;
	PlaylistLoader playlistExpander;

	/**
	 * -1 means the value is not resolved yet. onCreate replaces it with ActivityHelper.getThemeId,
	 * and the action bar and the share text use the result.
	 */
	int actionBarColor = -1;
	
	private static ThemeHelper themeHelper = new ThemeHelper();

	private boolean retainingConfig;

	/**
	 * List scroll state captured in onSaveInstanceState or restored in onRestoreInstanceState;
	 * onResume applies it once and then clears it.
	 */
	private Parcelable listState;

	/**
	 * Package-visible so the receivers can move it. onStop drops it, and updateSeekBar looks it up
	 * again on every call.
	 */
	SeekBar seekBar;

	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists. It survives
	 * recreation, and the receivers compare it with the no_track text.
	 */
	String statusText;

	private ImageView backgroundImage;

	/**
	 * True from a bindService call until onStop unbinds, so onStart does not bind a second time
	 * while a connection is pending.
	 */
	private boolean serviceBindRequested = false;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private Audio66821$PlaylistManagerReceiver playlistReceiver;

	
	private MetadataListener trackInfoTask;


	private View trackInfoView;

	boolean trackInfoShowing;

	int trackInfoScrollY;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose details are being fetched for the track info dialog. It is saved in the bundle
	 * while non-null, so a recreated activity knows a fetch was under way.
	 */
	AudioItem pendingItem;
	MetadataListener infoTask;

	/**
	 * Value that isNewHtml compares a live stream's uri against; it is saved and restored with the
	 * bundle. volatile makes each write visible to reads on any thread.
	 */
	volatile String lastHtml;

	private boolean playlistExpandable;

	/**
	 * Null until the service is bound and again after onDestroy; code here checks it, directly or
	 * through isPlayingPlaylist, before use.
	 */
	AudioService audioService;
	boolean serviceBound = false;
	private Audio66821$AudioServiceReceiver audioServiceReceiver;
	private Audio66821$SetRingtoneReceiver ringtoneReceiver;
	private PlayerType streamType = PlayerType.STREAM;

	boolean cacheServiceBound;
	/**
	 * When null, download and delete requests fall back to intents sent to AudioCacheService.
	 */
	AudioCacheService cacheService;

	private Toast toast = null;
	/**
	 * Service connections created once per activity instance, so the bind and unbind calls in
	 * onStart and onStop pass the same objects.
	 */
	private ServiceConnection audioConnection = new AudioPlayerAltServiceConnection(
			this);
	private ServiceConnection cacheConnection = new AudioPlayerAltCacheConnection(
			this);

	/**
	 * When set, setupListAdapter starts track 0 if the service is idle or busy with another
	 * playlist, then clears the flag; onCreate resets it to false.
	 */
	boolean pendingTrackSync;

	/**
	 * Gates for the context menu actions; onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	boolean blinkVisible = false;

	/**
	 * Created on the thread that builds the activity, so runnables posted through it run on the UI
	 * thread.
	 */
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;

	/**
	 * refreshSpinning asks for the refresh spinner once the menu item exists, and refreshAvailable
	 * decides whether the refresh item stays in the menu. Both are saved across recreation.
	 */
	private boolean refreshSpinning;
	private boolean refreshAvailable;
	private MenuItem refreshMenuItem;

	/**
	 * Builds the share text for one item. A title with album, artist and year present gives "Title
	 * (Album, Artist, Year)", and missing parts are left out: title "Song" with only year "1999"
	 * gives "Song (1999)", and a title alone stays bare. A shareable uri is appended after a
	 * space. An item without a title falls back to its uri, and a null item or empty text gives
	 * "".
	 */
	private String formatNowPlaying(AudioItem receivedItem) {
		String s = "";

		if (receivedItem != null) {
			String title = receivedItem.getTitle();

			if ((title != null) && (title.length() > 0)) {

				String album = receivedItem.getAlbum();
				String artist = receivedItem.getArtist();
				String year = receivedItem.getYear();

				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					s = title + " (";

					if (hasAlbum) {
						s += album;

						if (hasArtist)
							s += ", " + artist;

						if (hasYear)
							s += ", " + year;

					} else if (hasArtist) {

						s += artist;

						if (hasYear)
							s += ", " + year;

					} else if (hasYear) {

						s += year;

					}

					s += ")";
				} else {
					s = title;
				}

				// This is reached only with a non-empty title, so s is never empty here and the
				// space is always added.
				if (receivedItem.hasShareableUri()) {
					if (s.length() > 0)
						s += " ";
					s += receivedItem.getUri();
				}
			} else {
				title = receivedItem.getUri();

				if ((title == null) || (title.length() == 0)) {
					s = "";
				} else {
					s = receivedItem.getUri();
				}
			}

		}

		// Non-empty text passes through the listening_to format string; empty text is returned
		// as is, so the caller's fallback applies.
		return s.length() > 0 ? getString(R.string.listening_to, s) : "";
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream and, for ring tones, that the device has phone
	 * service. Each failed check shows its own long toast. When every check passes, the item, its
	 * folder and the type are handed to SetRingtoneService.
	 */
	private void setRingtone(int position, int ringtoneType) {

		String extStore = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(extStore)) {

			if (playlist != null) {
				AudioItem audioItem = null;

				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}

				if (audioItem != null) {
					if (audioItem.getType().isLiveStream()) {
						Toast
								.makeText(
										this,
										getString(
												R.string.unable_to_set_live_stream,
												getRingtoneTypeName(ringtoneType)),
										Toast.LENGTH_LONG).show();
					} else {

						boolean isPhone = hasPhoneService();

						// Only the ring tone type needs phone service; notification and alarm
						// sounds are set without it.
						if ((!isPhone) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {

							Intent setRingtoneIntent = new Intent(this,
									SetRingtoneService.class);
							setRingtoneIntent.putExtra(
									"azmah.music.classic.SetRingtoneService.AUDIO_ITEM", audioItem);
							setRingtoneIntent.putExtra(
									"azmah.music.classic.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							setRingtoneIntent.putExtra(
									"azmah.music.classic.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(setRingtoneIntent);
						}
					}

				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A null value is never new; any other value is new unless it equals lastHtml.
	 */
	boolean isNewHtml(String html) {

		return (html != null) && (!html.equals(lastHtml));

	}

	/**
	 * Makes position the playlist's current index, hands the playlist to the service and starts
	 * playback at that index. Nothing is sent when the adapter has no item there or the service is
	 * not bound, but the current index has still moved.
	 */
	void playTrack(int position) {

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(position);

		if (item != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setResumePending(false);

			Intent startIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			startIntent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(startIntent);

			// Dropping the cached view makes the next updateSeekBar refresh the title from the
			// service's now-playing text, and setTrackTitle then looks the view up again.
			trackTitleView = null;

			// The start intent doubles as the bind intent when no connection exists yet; otherwise
			// the seek bar is refreshed now.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
	 * it. Null and empty messages are ignored.
	 */
	private void showToast(String message) {

		if (message != null && message.length() > 0) {

			if (toast == null) {

				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Attaches an adapter for the current playlist on first use and otherwise points the existing
	 * adapter at it, then scrolls to the position savePreferences stored. A null list view skips
	 * everything, including the pending track sync.
	 */
	void setupListAdapter(ListView listView) {

		if (listView != null) {

			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio66821));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}

			}

			SharedPreferences settings = getPreferences(0);
			if (settings != null) {

				// The defaults of 0 and 0 put the first row at the top when nothing was saved.
				int listIndex = settings.getInt("listIndex", 0);
				int listTop = settings.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			if (pendingTrackSync && playlist != null
					&& audioService != null) {
				boolean isPlayingPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				// Plays track 0 when the service is idle, or when it is active on a different
				// playlist; a service already playing this playlist is not restarted.
				if ((audioService.isIdle())
						|| ((audioService.isActive()) && (!isPlayingPlaylist))) {
					playTrack(0);
				}
				pendingTrackSync = false;
			}

		}

	}

	/**
	 * Maps one of the three RingtoneManager types to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {

		String typeName = "";

		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		default:

			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return typeName;
	}

	/**
	 * The running task and the pending item are cleared before posting, so a later
	 * onSaveInstanceState no longer records a fetch in progress. The runnable then runs on the UI
	 * thread.
	 */
	void postTrackInfo(AudioItem item, StreamMetadata metadata) {

		infoTask = null;

		pendingItem = null;

		if (uiHandler != null) {
			uiHandler.post(new AudioPlayerAltDetailsRunnable(this, item, metadata));
		}
	}

	// fills the track info fields from the item and, for a stream, its metadata
	final void setTrackInfo(AudioItem item, StreamMetadata metadata) {

		// StreamMetadata.empty() is compared by identity, so only that exact object counts as no
		// metadata.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");

			// Example: item title "Radio X" and song title "Tune" give "Radio X", a blank line,
			// then "Tune".
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator
						+ metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}

			// The text has five lines: online or offline (any non-zero stream status counts as
			// online), current and unique listeners, peak listeners, maximum listeners and
			// bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()),
							Integer.valueOf(metadata.getUniqueListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.getBitrate())))
					.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}

		// Artist, album and year are always blank here, so onPrepareDialog hides their rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	// true when the cache service holds a downloaded copy of the given uri
	final boolean isCached(String uri) {

		// Needs a bound cache service and a non-empty uri; whether a file exists at the cache
		// service's path for that uri decides the answer.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getItemPath(uri)).exists();
	}

	/**
	 * Asks the playlist manager service to load the saved JSON file, passing the maximum age in
	 * milliseconds. PlaylistManagerReceiver handles the manager's LOADED and NOT_LOADED
	 * broadcasts.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {

		Intent playlistIntent = new Intent(
				"azmah.music.classic.Audio66821.PlaylistManager.action.LOAD",
				null, this, Audio66821_PlaylistManager.class);
		playlistIntent.putExtra(
				"azmah.music.classic.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILE_NAME);
		playlistIntent.putExtra(
				"azmah.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(playlistIntent);
	}

	/**
	 * Finds the view on first use and caches it; if the view is missing, the call does nothing.
	 */
	final void setTimeCurrent(String s) {

		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}

	}

	private void setTimeTotal(String s) {

		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}

	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
	 * service is on this activity's playlist, so a service playing another list leaves the play
	 * button showing.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {

		boolean play = false;

		if (isPlaying && isPlayingPlaylist()) {
			play = true;
		}

		// Play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (play) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (play) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * statusText is updated before the view lookup, so the text survives in saved state even when
	 * the view is not found.
	 */
	final void setTrackTitle(String s) {

		statusText = s;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}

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
	 * Play hands the playlist to the service and starts it at the playlist's current index, or at
	 * 0 with no playlist; pause and stop just send the service's action. Previous and next go to
	 * the service when it is playing this playlist; otherwise they only move the playlist's cursor
	 * and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		

		if (v != null) {

			int viewId = v.getId();

			if (viewId == R.id.play) {

				if (audioService != null) {

					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();

					Intent startIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					startIntent
							.putExtra(
									EXTRA_TRACK_INDEX,
									(playlist != null ? playlist
											.getCurrentIndex() : 0));
					startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(startIntent);
				}

			} else if (viewId == R.id.pause) {

				if (audioService != null) {
					Intent startIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(startIntent);
				}

			} else if (viewId == R.id.stop) {

				if (audioService != null) {
					Intent startIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(startIntent);
				}
			} else if (viewId == R.id.prev) {

				// isPlayingPlaylist returning true guarantees that audioService is non-null here.
				if (isPlayingPlaylist()) {
					Intent startIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(startIntent);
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

			} else if (viewId == R.id.next) {

				if (isPlayingPlaylist()) {
					Intent startIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(startIntent);
				} else {

					if (playlist != null) {
						playlist.next(
								AdvanceReason.MANUAL);

						BaseAdapter adapter = (BaseAdapter) getListAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}

					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}

			} else if (viewId == R.id.indicator_shuffle_box) {

				if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}

			} else if (viewId == R.id.indicator_repeat_box) {

				RepeatMode currentRepeat = getRepeatMode();

				// Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
				// OFF, with a toast naming the new mode.
				switch (currentRepeat) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:

					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:

					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}

			}
		}
	}

	/**
	 * Offset between list rows and playlist indexes: it is added when a row is mapped to a track
	 * and subtracted when goto_current_track selects a row.
	 */
	private int listOffset;

	/**
	 * The item id carries the row position set in onCreateContextMenu, and the group id carries
	 * the action. Example: group 2 on row 3 sets track listOffset + 3 as the notification sound.
	 * An id of -1 or an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {

		boolean handled = true;

		int trackIndex = item.getItemId();

		if (trackIndex != -1) {

			trackIndex = listOffset + trackIndex;

			switch (item.getGroupId()) {
			case 1:

				if (ringtoneEnabled)
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:

				if (notificationEnabled)
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:

				if (alarmEnabled)
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			case 4:

				if (shareEnabled) {

					Intent share = null;

					if (playlist != null) {

						AudioItem audioItem = playlist.getItem(trackIndex);

						if (audioItem != null) {

							// Empty text, as from an item with no title and no uri, falls back to
							// a message naming the app.
							String sendText = formatNowPlaying(audioItem);

							if (sendText.length() == 0) {
								sendText = getString(R.string.listening_to,
										ActivityHelper.getAppTitle(this,
												actionBarColor));
							}

							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, sendText);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}

					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (share != null) {
						startActivity(share);
					}
				}

				break;
			case 6:

				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						pendingItem = audioItem;
						// Dialog 3 is the progress dialog, and onPrepareDialog(3) starts the fetch
						// for pendingItem.
						showDialog(3);
					}

				}
				break;
			case 11:

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null) {
						// Only downloadable, non-live items are fetched. The last argument matches
						// the AUTOPLAY extra that the fallback intent carries: true here and false
						// in group 12.
						if (audioItem.isDownloadable()) {

							if (!audioItem.getType().isLiveStream()) {

								if (cacheService != null) {
									cacheService.downloadFile(
											audioItem.getUri(), false,
											true);
								} else {
									Intent downloadIntent = new Intent(
											"azmah.music.classic.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									downloadIntent
											.putExtra(
													"azmah.music.classic.extra.FROM_URI",
													audioItem.getUri());
									downloadIntent.putExtra(
											"azmah.music.classic.extra.AUTOPLAY",
											true);
									startService(downloadIntent);
								}
							}
						}
					}
				}

				break;
			case 12:

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null) {
						if (audioItem.isDownloadable()) {

							if (!audioItem.getType().isLiveStream()) {
								if (cacheService != null) {
									cacheService.downloadFile(
											audioItem.getUri(), false,
											false);
								} else {
									Intent downloadIntent = new Intent(
											"azmah.music.classic.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									downloadIntent
											.putExtra(
													"azmah.music.classic.extra.FROM_URI",
													audioItem.getUri());
									downloadIntent.putExtra(
											"azmah.music.classic.extra.AUTOPLAY",
											false);
									startService(downloadIntent);
								}
							}
						}
					}
				}

				break;
			case 13:

				// Cancelling needs the bound cache service; there is no intent fallback.
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.getUri());
					}
				}

				break;
			case 14:

				playTrack(trackIndex);

				break;
			case 15:

				playTrack(trackIndex);

				break;
			case 16:

				// Acts only when the row is the current track of the playlist the service is
				// playing; other rows are ignored.
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {

					audioService.refreshPlaylist();
					audioService.setResumePending(false);

					Intent startIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(startIntent);
				}

				break;
			case 17:
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {

					audioService.refreshPlaylist();
					audioService.setResumePending(false);

					Intent startIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(startIntent);
				}

				break;
			// For the playing track the service also seeks to 0; for any other row, only the cache
			// service's stored value for its uri is set to 0. Rows are redrawn only if one of
			// these happened.
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean reset = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex)) {

						audioService.refreshPlaylist();
						audioService.setResumePending(false);

						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setItemValue(playlist
									.getItemUri(trackIndex), 0);
						}

						reset = true;
					} else if (cacheService != null) {
						cacheService.setItemValue(playlist
								.getItemUri(trackIndex), 0);
						reset = true;
					}

					if (reset) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}

				}

				break;
			case 19:

				if ((playlist != null)) {

					AudioItem audioItem = playlist
							.getItem(trackIndex);

					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.getUri());
						} else {
							Intent deleteIntent = new Intent(
									"azmah.music.classic.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra(
									"azmah.music.classic.extra.FROM_URI",
									audioItem.getUri());
							startService(deleteIntent);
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
	 * Builds the controls from a view stub, wires the buttons and theme, restores saved fields,
	 * then gets a playlist. If the manager is busy it waits for its broadcast; if the list is
	 * expandable it asks for the saved file; otherwise it builds the list from resources at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With -1 as the inflated id, the inflated layout keeps the id it declares, so
			// findViewById on ids inside it keeps working.
			stub.setInflatedId(-1);
			View trackInfo = stub.inflate();

			if (trackInfo == null) {
				stub.setVisibility(View.GONE);
			} else {

				TextView trackTitle = (TextView) trackInfo
						.findViewById(R.id.track_title);
				if (trackTitle != null) {
					// parseColor throws IllegalArgumentException for a string it cannot read, and
					// the catch leaves the default text color.
					try {
						trackTitle.setTextColor(Color
								.parseColor("#bebebe"));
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null) {

			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null) {

			nextButton.setOnClickListener(this);
		}

		View shuffleButton = findViewById(R.id.indicator_shuffle_box);

		if (shuffleButton != null) {

			shuffleButton.setOnClickListener(this);
		}

		View repeatButton = findViewById(R.id.indicator_repeat_box);

		if (repeatButton != null) {

			repeatButton.setOnClickListener(this);
		}

		if (actionBarColor == -1) {
			actionBarColor = ActivityHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActivityHelper.setupActionBar(actionBar, false,
					themeHelper.getThemeResource(this, "classic"));
			ActivityHelper.applyTheme(this, actionBar, actionBarColor);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);

		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(),
					R.drawable.audio66821_background_image);
		}

		// true when a track info dialog was showing or being prepared
		boolean restoringTrackInfo;

		if (savedInstanceState != null) {

			trackInfoShowing = savedInstanceState
					.getBoolean(STATE_KEY_SHOW_TRACK_INFO);

			lastHtml = savedInstanceState.getString(STATE_KEY_LAST_BAD7_HTML);

			String debugMessage = "got mLastBad7Html: " + lastHtml;

			pendingItem = savedInstanceState
					.getParcelable(STATE_KEY_GETTING_INFO);

			// True when a fetch was in progress or the dialog was showing; either case asks for
			// the saved playlist with a maximum age of 0 instead of 24 hours.
			restoringTrackInfo = pendingItem != null ? true : trackInfoShowing;

			trackInfoTitle = savedInstanceState
					.getString(STATE_KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState
					.getString(STATE_KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState
					.getString(STATE_KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState
					.getString(STATE_KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(STATE_KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(STATE_KEY_TRACK_INFO_DESC);
			trackInfoScrollY = savedInstanceState.getInt(
					STATE_KEY_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean(
					STATE_KEY_START_REFRESH);

			refreshAvailable = savedInstanceState
					.getBoolean(STATE_KEY_NEED_REFRESH);

			playlistExpandable = savedInstanceState.getBoolean(
					STATE_KEY_PLAYLIST_EXPANDABLE);

		} else {
			restoringTrackInfo = false;
		}

		pendingTrackSync = false;

		// With the manager idle, an expandable list is loaded from the saved file with a maximum
		// age of 86400000 ms (24 hours); any other list is built from the resource arrays and
		// attached at once.
		if (!Audio66821_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio66821_track_types, R.array.Audio66821_track_files);

			if (playlistExpandable) {
				refreshAvailable = true;

				loadPlaylist(
						!trackInfoShowing && !restoringTrackInfo ? 86400000L
								: 0L);
			} else {

				playlist = new PlaylistBuilder(this)
						.setId(PLAYLIST_ID)
						.addTracks(this,
								R.array.Audio66821_track_files,
								R.array.Audio66821_track_titles,
								R.array.Audio66821_track_descriptions,
								R.array.Audio66821_track_types)
						.setExpandMode(
								ExpandMode.AUTOMATIC)
						.setShuffleMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwnerClassName(getClass().getName())
						.build();

				setupListAdapter(listView);
			}
		} else {

			// While the manager is busy, a fresh start recomputes expandability and a restore
			// keeps the saved values. The manager receiver attaches the list later.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this, R.array.Audio66821_track_types, R.array.Audio66821_track_files);
				refreshAvailable = playlistExpandable;
			}

			// Shown now so that an expansion which outlived the previous instance still shows
			// progress.
			if (Audio66821_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}

		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		
		WindowHelper.configureWindow(this);
		
		WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);

		Display display = manager.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}		
		
	}

	/**
	 * Each added item uses the row position as its id and the action as its group, which
	 * onContextItemSelected reverses. Nothing is added for an index outside the playlist, and the
	 * ring tone item also needs phone service.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		int trackIndex = listOffset + info.position;

		if ((playlist != null) && (playlist
				.isValidIndex(trackIndex))) {
			AudioItem audioItem = playlist
					.getItem(trackIndex);

			if (audioItem != null) {

				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);

			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}

		}
	}

	/**
	 * 0 is a shared default dialog. 2 is the track info dialog, whose content view is kept in
	 * trackInfoView for onPrepareDialog to fill. 3 is an indeterminate progress dialog shown while
	 * details are fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;

		switch (id) {
		case 0:
			dialog = DialogFactory.createDefaultDialog(this);
			break;
		case 2:

			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new AudioPlayerAltClickListener(this))
					.setOnCancelListener(
							new AudioPlayerAltCancelListener(this)).create();

			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new AudioPlayerAltCancelTaskListener(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * The share intent is built now from the current state. The refresh item is cached only when
	 * refresh is available, and a spinner requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem
						.getActionProvider();

				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");

					final Intent shareIntent = createShareIntent();

					shareProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		if (refreshAvailable) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Unbinding and unregistering receivers happen in onStop. This method drops the running fetch,
	 * the pending item, the service reference and the background image's drawables.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		
		super.onDestroy();

		AudioService mService = audioService;

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;

		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}

	}

	/**
	 * Negative indexes are skipped, but the superclass still sees every click.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		int trackIndex = listOffset + position;

		if (trackIndex >= 0) {

			playTrack(trackIndex);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {

		case R.id.stop:

			if (audioService != null) {

				Intent startIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());

				startService(startIntent);
			}

			handled = true;
			break;
		case R.id.refresh:

			// Stores the list position before the expansion replaces the adapter's playlist, so
			// setupListAdapter can scroll back to it afterwards.
			savePreferences();
			expandPlaylist();

			handled = true;
			break;
		case R.id.share:

			startActivity(createShareIntent());

			handled = true;

			break;
		case R.id.shuffle_mode_on:

			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:

			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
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
		case R.id.goto_current_track:

			// isPlayingPlaylist guarantees that mService is non-null. Example: current index 5
			// with listOffset 0 selects row 5. Every other case shows no_current_track.
			if (playlist != null) {
				AudioService mService = audioService;
				if (isPlayingPlaylist() && mService.getPlaylist().getCurrentIndex() != -1) {
					getListView().setSelection(mService.getPlaylist().getCurrentIndex() - listOffset);
					handled = true;
					break;
				}
			}

			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;

			break;
		default:

			handled = false;
		}

		// Items not handled above go to ActivityHelper and then to the superclass; the method
		// returns true if any of them handled the item.
		if ((!handled) && !ActivityHelper.handleOptionsItemSelected(this, item)
				&& !super.onOptionsItemSelected(item)) {
			handled = false;
		} else {
			handled = true;
		}

		return handled;
	}

	/**
	 * Stores the list position, player state and current track each time the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		
		super.onPause();

		savePreferences();

		retainingConfig = false;
	}

	/**
	 * For dialog 2, each field fills its row, and an empty or null value hides that row's heading,
	 * divider line and text; an empty title shows track_has_no_title instead. For dialog 3, it
	 * starts the fetch that suits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {

			if (trackInfoShowing) {
				if (trackInfoView != null) {

					TextView well = null;
					View header = null;
					View line = null;
					boolean show = false;

					well = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (well != null) {
						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0) {
							well.setText(trackInfoTitle);
						} else {
							well.setText(getString(R.string.track_has_no_title));
						}
					}

					header = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					well = (TextView) trackInfoView
							.findViewById(R.id.artist_text);

					show = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);

					if (show) {

						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (well != null) {
							well.setText(trackInfoArtist);
							well.setVisibility(View.VISIBLE);
						}

					} else {

						if (header != null) {
							header.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (well != null) {
							well.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					well = (TextView) trackInfoView
							.findViewById(R.id.album_text);

					show = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);

					if (show) {

						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (well != null) {
							well.setText(trackInfoAlbum);
							well.setVisibility(View.VISIBLE);
						}

					} else {

						if (header != null) {
							header.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (well != null) {
							well.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					well = (TextView) trackInfoView.findViewById(R.id.year_text);

					show = (trackInfoYear != null) && (trackInfoYear.length() > 0);

					if (show) {

						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (well != null) {
							well.setText(trackInfoYear);
							well.setVisibility(View.VISIBLE);
						}

					} else {

						if (header != null) {
							header.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (well != null) {
							well.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					well = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);

					show = (trackInfoShoutcast != null)
							&& (trackInfoShoutcast.length() > 0);

					if (show) {

						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (well != null) {
							well.setText(trackInfoShoutcast);
							well.setVisibility(View.VISIBLE);
						}

					} else {

						if (header != null) {
							header.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (well != null) {
							well.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					well = (TextView) trackInfoView
							.findViewById(R.id.description_text);

					show = (trackInfoDescription != null)
							&& (trackInfoDescription.length() > 0);

					if (show) {

						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (well != null) {
							well.setText(trackInfoDescription);
							well.setVisibility(View.VISIBLE);

							ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							// The scroll view is adjusted through a runnable posted to its queue,
							// so it runs after the dialog's current setup has finished.
							if (scrollView != null) {
								scrollView
										.post(new AudioPlayerAltScrollRunnable(
												this, scrollView));
							}
						}

					} else {

						if (header != null) {
							header.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (well != null) {
							well.setVisibility(View.GONE);
						}
					}

				}
			}
		} else if (id == 3) {
			AudioItem item = pendingItem;

			if (item != null) {

				if (item.getType().isLiveStream()) {

					// For a live stream, the metadata task runs only when isNewHtml accepts the
					// uri; otherwise empty metadata is posted at once.
					if (isNewHtml(item.getUri())) {
						pendingItem = item;

						AudioPlayerAltTrackCallback callback = new AudioPlayerAltTrackCallback(
								this, item);

						MetadataTask2 task = new MetadataTask2(
								callback);

						infoTask = task;
						task.execute(item.getUri());
					} else {
						postTrackInfo(item, StreamMetadata.empty());
					}

				} else {
					pendingItem = item;

					AudioPlayerAltDetailsCallback callback = new AudioPlayerAltDetailsCallback(
							this, item);

					// Bundled assets are opened through the asset manager; other items are read by
					// uri.
					if (item.isAsset()) {

						MetadataLoader task = new MetadataLoader(
								callback);

						infoTask = task;

						try {
							String fileName = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							// Example: folder "music" and file "a.mp3" give "music/a.mp3"; a null
							// or empty folder gives "a.mp3" alone.
							String assetPath = folder != null && !"".equals(folder) ? folder
									+ "/" + fileName : fileName;

							AssetFileDescriptor descriptor =
									getAssets().openFd(assetPath);

							task.execute(descriptor);
						} catch (IOException e) {
							e.printStackTrace();

							infoTask = null;
							pendingItem = null;

							if (uiHandler != null) {
								uiHandler
										.post(new AudioPlayerAltDetailsRunnable2(
												this, item));
							}

						}
					} else {
						AudioFileLoader task = new AudioFileLoader(
								callback);

						infoTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				// Dialog 3 was shown with no pending item, so an error toast runnable is posted.
				if (uiHandler != null) {
					uiHandler.post(new AudioPlayerAltTrackInfoErrorToast(this));
				}
			}
		}

	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {

			SubMenu mode = item.getSubMenu();

			if (mode != null) {

				MenuItem playlistMode = mode.findItem(
						getPlaylistMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (playlistMode != null) {
					playlistMode.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {

			SubMenu mode = item.getSubMenu();

			if (mode != null) {

				RepeatMode repeat = getRepeatMode();
				int repeatModeId;

				switch (repeat) {
				case OFF:
					repeatModeId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;
				default:
					repeatModeId = R.id.repeat_mode_off;
					break;
				}

				MenuItem repeatMode = mode.findItem(repeatModeId);
				if (repeatMode != null) {
					repeatMode.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Applies only to expandable lists: a manager left in EXPANDED expands again, and one left in
	 * SAVED reloads the file with the 24-hour maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {

			ActivityTracker.onRestart();

			PlaylistStatus state = Audio66821_PlaylistManager.getPlaylistStatus(this);

			if (state == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (state == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}

		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		listState = savedInstanceState
				.getParcelable(STATE_KEY_LIST_STATE);
	}

	/**
	 * The list state is applied once and then cleared, so a later resume without a new save keeps
	 * the current scroll.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityTracker.onResume(this);
		
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * The track info dialog's scroll Y is saved only while the dialog is showing. The other fields
	 * are always written, so onCreate can restore them in the next instance.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		listState = getListView()
				.onSaveInstanceState();

		outState.putParcelable(STATE_KEY_LIST_STATE, listState);
		
		if (pendingItem != null)
			outState.putParcelable(
					STATE_KEY_GETTING_INFO, pendingItem);

		outState.putString(STATE_KEY_LAST_BAD7_HTML, lastHtml);

		outState.putBoolean(STATE_KEY_SHOW_TRACK_INFO, trackInfoShowing);

		if (trackInfoShowing && (trackInfoView != null)) {

			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView
						.getScrollY();

				outState.putInt(
						STATE_KEY_TRACK_INFO_SCROLL_Y,
						trackInfoScrollY);

			}
		}

		outState.putString(STATE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_KEY_TRACK_INFO_ARTIST,
				trackInfoArtist);
		outState.putString(STATE_KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_KEY_TRACK_INFO_SHOUTCAST,
				trackInfoShoutcast);
		outState.putString(STATE_KEY_TRACK_INFO_DESC,
				trackInfoDescription);

		outState.putBoolean(STATE_KEY_START_REFRESH, refreshSpinning);

		outState.putBoolean(STATE_KEY_NEED_REFRESH,
				refreshAvailable);

		outState.putBoolean(STATE_KEY_PLAYLIST_EXPANDABLE,
				playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);

	}

	/**
	 * Binds only when not bound and no bind is pending, and registers each receiver only if the
	 * previous one was unregistered, matching the cleanup in onStop. updateSeekBar then shows the
	 * current service state.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityTracker.onStart(this);

		ActionBar actionBar = getSupportActionBar();

		ActivityHelper.updateActionBar(actionBar, actionBarColor);

		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound) {
			if (!serviceBindRequested) {

				serviceBindRequested = true;

				Intent startIntent = new Intent("azmah.music.classic.audio.action.START",
						null, this, AudioService.class);
				// Player type 0 matches the value the play button sends.
				startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

				bindService(startIntent, audioConnection,
						Context.BIND_AUTO_CREATE);
			}
		}

		if (audioServiceReceiver == null) {

			IntentFilter intentFilter;

			intentFilter = new IntentFilter(
					"azmah.music.classic.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("azmah.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("azmah.music.classic.broadcast.POSITION_CHANGED");
			intentFilter.addAction("azmah.music.classic.broadcast.TRACK_CHANGED");
			intentFilter.addAction("azmah.music.classic.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Audio66821$AudioServiceReceiver(this);

			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {

			IntentFilter intentFilter;

			intentFilter = new IntentFilter(
					"azmah.music.classic.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("azmah.music.classic.SetRingtoneService.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Audio66821$SetRingtoneReceiver(this);

			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {

			IntentFilter intentFilter;

			intentFilter = new IntentFilter(
					"azmah.music.classic.Audio66821.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("azmah.music.classic.Audio66821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("azmah.music.classic.Audio66821.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("azmah.music.classic.Audio66821.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("azmah.music.classic.Audio66821.PlaylistManager.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new Audio66821$PlaylistManagerReceiver(this);

			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		updateSeekBar();

	}

	/**
	 * The seek bar stays disabled unless the service is playing this playlist. Once the service is
	 * prepared, the maximum is the duration and the progress is the position, and -1 from either
	 * shows as 0:00 on its time label. The position updater is scheduled one second later only
	 * while playing.
	 */
	final void updateSeekBar() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {

			if ((audioService == null)
					|| (!isPlayingPlaylist())) {
				seekBar.setEnabled(false);
			} else {

				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {

					int mediaLength = audioService.getDuration();
					seekBar.setMax(mediaLength);

					// A null title view means the view was dropped, so the title is refreshed from
					// the service.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekTime = audioService.getCurrentPosition();

					if (seekTime != -1) {
						seekBar.setProgress(seekTime);
						setTimeCurrent(TimeFormatter
								.format(seekTime));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}

					mediaLength = audioService.getDuration();
					if (mediaLength != -1) {
						setTimeTotal(
								TimeFormatter
										.format(mediaLength));
					} else {
						setTimeTotal("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new AudioPlayerAltSeekListener(
						this));

				updatePlayPauseButtons(audioService.isPlaying());

			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * fetch, unbinds, unregisters all three receivers and drops cached views so the next start
	 * looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if ((playlistExpandable)&&(!Audio66821_PlaylistManager.isSavingOrExpanding(this)))
		{
			savePlaylist();
		}

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// Unbinding, also while a bind is still pending, resets both flags so onStart issues a
		// fresh bind.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
		
		ActivityTracker.onStop(this);

	}

	/**
	 * Built with this activity. updateSeekBar posts positionUpdater, and the receivers start and
	 * stop timeBlinker.
	 */
	Runnable positionUpdater = new AudioPlayerAltProgressTicker(this);

	ProgressIndicator timeBlinker = new ProgressIndicator(
			new AudioPlayerAltBlinkRunnable(this));

	@Override
	protected void onUserLeaveHint() {

		AudioService mService = audioService;

	}

	/**
	 * The playlist travels through Audio66821_PlaylistManager's static current playlist, which is
	 * set before the SAVE request is sent; the intent itself carries only the file name.
	 */
	final void savePlaylist() {

		Intent playlistIntent = new Intent(
				"azmah.music.classic.Audio66821.PlaylistManager.action.SAVE",
				null, this, Audio66821_PlaylistManager.class);
		playlistIntent
				.putExtra(
						"azmah.music.classic.PlaylistManager.extra.FILENAME",
						PLAYLIST_FILE_NAME);

		Audio66821_PlaylistManager.setCurrentPlaylist(playlist);

		startService(playlistIntent);
	}
	
	/**
	 * Sends an empty playlist with this activity's id and modes through the manager's static slot,
	 * plus the resource array ids to fill it from. The manager is asked to save afterwards, and
	 * PlaylistManagerReceiver picks up the result on PLAYLIST_EXPANDED.
	 */
	final void expandPlaylist() {

		Intent expandIntent = new Intent(
				"azmah.music.classic.Audio66821.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio66821_PlaylistManager.class);

		Playlist expandPlaylist = new PlaylistBuilder(this)
				.setId(PLAYLIST_ID)
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setShuffleMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwnerClassName(getClass().getName()).
				build();

		// If building fails, the user is told and the list is reattached to the current playlist.
		if (expandPlaylist != null) {
			Audio66821_PlaylistManager.setCurrentPlaylist(expandPlaylist);

			expandIntent
					.putExtra(
							"azmah.music.classic.PlaylistManager.extra.FILES_RES_ID",
							R.array.Audio66821_track_files);
			expandIntent
					.putExtra(
							"azmah.music.classic.PlaylistManager.extra.TITLES_RES_ID",
							R.array.Audio66821_track_titles);
			expandIntent.putExtra(
					"azmah.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio66821_track_descriptions);
			expandIntent.putExtra(
					"azmah.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio66821_track_types);
			expandIntent.putExtra(
					"azmah.music.classic.PlaylistManager.extra.FILENAME",
					PLAYLIST_FILE_NAME);

			expandIntent.putExtra("azmah.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);

			startService(expandIntent);

			showRefreshProgress();
		} else {
			Toast.makeText(
					this,
					R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();

			setupListAdapter(getListView());

		}
	}

	/**
	 * Reads the shuffle mode name stored by setPlaylistMode, defaulting to SEQUENTIAL; valueOf
	 * throws on a stored name that is not a ShuffleMode constant. The playlist, service and
	 * SEQUENTIAL fallbacks apply only when no preferences object is returned.
	 */
	final ShuffleMode getPlaylistMode() {

		ShuffleMode mode = null;

		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);

		if (prefs != null) {
			String name = ShuffleMode.SEQUENTIAL
					.name();

			name = prefs
					.getString(PLAYLIST_MODE, name);

			mode = ShuffleMode.valueOf(name);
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
	 * Works the same way for repeat modes, defaulting to OFF.
	 */
	final RepeatMode getRepeatMode() {

		RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);

		if (prefs != null) {
			String name = RepeatMode.OFF.name();

			name = prefs
					.getString(REPEAT_MODE, name);

			mode = RepeatMode.valueOf(name);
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
	 * Sets the mode on the local playlist and on the service's playlist, shuffling each when
	 * switching to SHUFFLE, then updates the indicator, stores the mode name and shows the
	 * optional toast.
	 */
	private void setPlaylistMode(ShuffleMode mode, String message) {

		if ((playlist != null)) {
			playlist.setShuffleMode(mode);

			if (mode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist targetPlaylist = audioService != null ? 
				audioService.getPlaylist() : null;

		
		if ((targetPlaylist != null)) {
			targetPlaylist.setShuffleMode(mode);

			if (mode == ShuffleMode.SHUFFLE) {
			
				// The service's playlist is reshuffled only when there is no local playlist or
				// when hasSameOrder reports false for the pair.
				final boolean refillAllowed = (playlist == null) ? true : !targetPlaylist.hasSameOrder(
						playlist); 
			
				if (refillAllowed) {
					targetPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				// commit writes to disk before returning.
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Applies the mode to the service and to the local playlist, either of which may be absent,
	 * then updates the indicator, stores the mode name and shows the optional toast.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}

	}

	/**
	 * An unknown mode shows the off icon, the same as OFF.
	 */
	void updateRepeatIndicator(RepeatMode repeatMode) {

		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicator != null) {

			switch (repeatMode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	void updateShuffleIndicator(ShuffleMode mode) {

		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);

		if (indicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));

				break;
			case SHUFFLE:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));

				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}

	}

	/**
	 * Records the first visible row and its top offset in pixels. Example: row 12 scrolled 30
	 * pixels up gives listIndex 12 and listTop -30, which setupListAdapter passes to
	 * setSelectionFromTop. An empty list stores an offset of 0.
	 */
	private void savePreferences() {

		int ndx = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		// MODE_PRIVATE is 0, so this is the same file that setupListAdapter reads with
		// getPreferences(0).
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putInt("listIndex", ndx);
				editor.putInt("listTop", top);

				if (playlist != null) {
					editor.putString("playerState", playlist
							.getPlayerState().name());
					editor.putInt("currentTrack", playlist
							.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * A true result also guarantees that audioService and playlist are non-null.
	 */
	final boolean isPlayingPlaylist() {

		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService
				.getPlaylist())));
	}

	private boolean hasPhoneService() {

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// A missing telephony manager counts as having phone service.
		boolean hasService = (telephonyManager == null)
				|| (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

		return hasService;
	}

	/**
	 * A prepared service supplies its now-playing text, unless that text is no_track, plus a
	 * shareable uri; otherwise the playlist's current item is formatted. With nothing to share,
	 * the text names the app.
	 */
	private Intent createShareIntent() {

		String sendText = "";

		if (audioService != null && audioService.isPrepared()) {

			String title = audioService.getNowPlayingText();

			if ((title != null) && (title.length() > 0)
					&& (!title.equals(getString(R.string.no_track))))
				sendText = getString(R.string.listening_to, title);

			AudioItem item = audioService.getCurrentItem();

			if (item != null) {
				boolean includeUri = item.hasShareableUri();

				if (includeUri) {
					if (sendText.length() > 0) {
						sendText += " ";
					}
					sendText += item.getUri();
				}

			}

		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem item = playlist
					.getCurrentItem();

			sendText = formatNowPlaying(item);

		}

		if (sendText.length() == 0) {
			sendText = getString(R.string.listening_to, ActivityHelper
					.getAppTitle(this, actionBarColor));
		}

		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sendText);
		return shareIntent;
	}
	
	private void showRefreshProgress() {
		
		if (refreshMenuItem != null) {

			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);		
			// refreshSpinning is cleared once the spinner is set.
			refreshSpinning = false;

			}
		else {
			// the menu is not ready yet; onCreateOptionsMenu starts the progress
			refreshSpinning = true;
		}
		
	}	
	
	
	final void hideRefreshProgress() {
		
		if (refreshMenuItem != null) {
			
			refreshMenuItem.setActionView(null);
			
		}
		
		// Cleared even without a menu item, so a later onCreateOptionsMenu does not start the
		// spinner.
		refreshSpinning = false;

	}		

}
