/*
 * Runs a playlist screen for a fixed set of bundled audio tracks: it builds or loads the playlist,
 * shows it in a list, and sends play, pause, stop, skip, shuffle and repeat requests to a bound
 * AudioService as intents through startService. onStart binds the service and registers three
 * broadcast receivers, and onStop undoes both, so service state, playback position and
 * playlist-manager results reach the UI only between those two calls. An expandable playlist is
 * loaded, expanded and saved through Audio66846_PlaylistManager, whose results come back as
 * broadcasts that replace the playlist field and push it into the service. Shuffle and repeat
 * choices persist in shared preferences. Track-info lookups run as background tasks that feed a
 * progress dialog and then an info dialog, with their state carried across recreation in the
 * saved-instance bundle.
 */
package app.music.classic;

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

public class Audio66846 extends SherlockListActivity implements View.OnClickListener {
	// dialogs
	private final static int HELP_DIALOG = 0;
	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog
	 * refills it before every show.
	 */
	private final static int TRACK_INFO_DIALOG = 2;
	private final static int GETTING_TRACK_INFO_DIALOG = 3;

	// context menu options
	private final static int RINGTONE_OPTION = 1;
	/**
	 * Each context-menu entry uses one of these as its group id, while its item id carries the
	 * list row; onContextItemSelected switches on the group to choose the action.
	 */
	private final static int NOTIFICATION_SOUND_OPTION = 2;
	private final static int ALARM_SOUND_OPTION = 3;
	private final static int SHARE_OPTION = 4;
	private final static int TRACK_INFO_OPTION = 6;
	private final static int BUFFER_OPTION = 11;
	private final static int DOWNLOAD_OPTION = 12;
	private final static int CANCEL_DOWNLOAD_OPTION = 13;
	private final static int PLAY_OPTION = 14;
	private final static int PLAY_NOW_OPTION = 15;
	private final static int RESUME_OPTION = 16;
	private final static int PAUSE_OPTION = 17;
	private final static int STOP_OPTION = 18;
	private final static int DELETE_OPTION = 19;

	/**
	 * File the playlist manager loads from and saves to; every LOAD, EXPAND and SAVE intent
	 * carries this name.
	 */
	private final static String PLAYLIST_FILENAME = "Audio66846_playlist.json";
	/**
	 * Shared-preferences file holding PLAYLIST_MODE and REPEAT_MODE, read by getPlaylistMode and
	 * getRepeatMode and written by applyShuffleMode and applyRepeatMode.
	 */
	private final static String PREFERENCES_NAME = "azmah.music.classic.AudioActivity";

	static boolean playbackEnabled = true;

	// Broadcast Receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver field is non-null only while registered: onStart creates and registers it when
	 * the field is null, and onStop unregisters it and clears the field, so a second onStart never
	 * registers twice.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Theme id, -1 until onCreate resolves it through ActivityHelper; it styles the action bar and
	 * picks the app title used in share text.
	 */
	int themeId = -1;
	private static ThemeHelper theme = new ThemeHelper();

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private MetadataListener loadTask;
	private Toast toast = null;
	/**
	 * serviceBinding is set before bindService so a repeated onStart does not bind again while a
	 * connection is pending; onStop unbinds when either flag is set and clears both, and
	 * playTrackAt binds again when serviceBound is false.
	 */
	boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These flags gate both the context-menu entries in onCreateContextMenu and their handlers in
	 * onContextItemSelected; all start true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action from the menu instead of wiring a
	 * share provider.
	 */
	private boolean shareActionEnabled = true;

	// track info dialog members
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog's scroll view, captured in onSaveInstanceState only
	 * while the dialog shows and read back in onCreate.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the track info dialog, filled by setTrackInfo and saved across recreation; in
	 * onPrepareDialog any field that is null or empty hides its heading, divider line and text
	 * view.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched. It is saved as a parcelable so a recreated activity
	 * counts as a track-info restore, and it is cleared by postMetadata or when an asset fails to
	 * open.
	 */
	AudioItem pendingItem;
	MetadataListener metadataTask;
	/**
	 * Compared with a live-stream uri by hasNewHtml; a matching uri skips the network lookup and
	 * posts empty metadata instead. Being volatile, a write on one thread is seen by reads on
	 * another.
	 */
	volatile String lastHtml;

	/**
	 * True when the track resources call for manager-driven expansion; it decides whether
	 * onRestart reloads or re-expands and whether onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshPlaylistView starts track 0 if the service is idle or active on another
	 * playlist, then clears it; onCreate resets it to false.
	 */
	boolean playlistNeedsRefresh;
	private boolean activityPaused;

	/**
	 * List scroll state taken in onRestoreInstanceState, applied once in onResume and then
	 * dropped.
	 */
	private Parcelable listState;
	/**
	 * Found only when needRefreshAction is set; refreshPending remembers a spinner request made
	 * before the menu existed, and needRefreshAction keeps the refresh item in the menu only for
	 * expandable playlists.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshPending;
	private boolean needRefreshAction;
	private ImageView backgroundImage;

	private ImageButton playButton;
	private ImageButton pauseButton;

	boolean blinkVisible = false;
	/**
	 * Whether the track info dialog is up; onPrepareDialog fills that dialog only when this is
	 * true, and onCreate treats a saved true as a track-info restore.
	 */
	boolean showingTrackInfo;

	/**
	 * Created with the activity, so it posts to the thread that built it; metadata results, errors
	 * and the no-item message are posted through it.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Display rotation as a Surface.ROTATION_* value, read in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	private ServiceConnection audioConnection = new AudioConnection66846(this);
	private ServiceConnection cacheConnection = new CacheConnection66846(this);

	/**
	 * Added to list rows to get playlist indexes and subtracted to go back; with an offset of 0,
	 * row 3 maps to track 3.
	 */
	private int playlistOffset;

	/**
	 * Playlist shown in the list; the manager receiver replaces it after a load or expand, and
	 * isPlayingPlaylist compares it with the service's playlist.
	 */
	Playlist playlist;
	PlaylistLoader playlistLoader;

	// Widgets
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;

	private TextView trackTitleView;

	/**
	 * Started when playback pauses and stopped, with the current-time view made visible, on
	 * preparing, playing and stopped states.
	 */
	ProgressIndicator timeBlinker = new ProgressIndicator(new MetadataCallback266846(this));

	/**
	 * Last text given to setTrackTitle; saved across recreation and compared with the no_track
	 * string to decide whether a stop or text broadcast clears the title.
	 */
	String statusText;

	AudioService audioService;

	boolean pendingBind;
	AudioCacheService audioCacheService;

	/**
	 * Posted one second ahead from updateSeekBar while the service is playing.
	 */
	Runnable seekUpdater = new SeekUpdaterTask(this);

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Audio66846 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
			// cache broadcasts are not acted on here
		}
	}

	/**
	 * Turns service broadcasts into UI changes: state changes drive the play/pause buttons, seek
	 * bar, time and title, position changes move the seek bar, and text or error broadcasts set
	 * the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		final Audio66846 activity;

		public AudioServiceReceiver(Audio66846 context) {
			activity = context;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Every broadcast is ignored unless the service holds this activity's playlist, so
			// playback started from another screen leaves these controls untouched.
			if (!activity.isPlayingPlaylist()) return;
			if ("azmah.music.classic.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("azmah.music.classic.extra.STATE");
				intent.getIntExtra("azmah.music.classic.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for an unknown state name and
				// NullPointerException when the extra is missing.
				PlayerState state = PlayerState.valueOf(stateName);
				switch (state) {
				case Preparing: {
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					// Stopping the blinker and forcing the time view visible makes the time show
					// steadily again after a pause.
					if (activity.timeBlinker != null && activity.currentTimeView != null) {
						activity.timeBlinker.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					break;
				}
				case Playing: {
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);
					if (activity.timeBlinker != null && activity.currentTimeView != null) {
						activity.timeBlinker.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				}
				case Paused:
					activity.updatePlayPauseButtons(false);
					if (activity.timeBlinker != null) {
						activity.timeBlinker.start();
					}
					break;
				case Stopped: {
					// onStop clears the seekBar field, so it is looked up again before being reset
					// to 0.
					if (activity.seekBar == null) {
						activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
					}
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					activity.updatePlayPauseButtons(false);
					if (activity.timeBlinker != null && activity.currentTimeView != null) {
						activity.timeBlinker.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					// A stop clears the title only when it holds real track text; a null status or
					// the no_track text stays as it is.
					if (activity.statusText == null || activity.statusText.equals(activity.getString(R.string.no_track))) {
						// leave status alone
					} else {
						activity.setTrackTitle("");
					}
					break;
				}
				default:
					break;
				}
				// The list is redrawn after every state change so each row reflects the new player
				// state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("azmah.music.classic.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					int position = intent.getIntExtra("azmah.music.classic.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					// The position shares units with the seek bar maximum, which updateSeekBar
					// sets from getDuration, and TimeFormatter turns it into the current-time
					// text.
					activity.setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("azmah.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String status = intent.getStringExtra("azmah.music.classic.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to no_track. Otherwise, if the service is
				// stopped and the title already shows real text, an empty title is shown in place
				// of the new text.
				if (status == null || status.length() == 0) {
					status = activity.getString(R.string.no_track);
				} else {
					if (activity.audioService != null && activity.audioService.getPlayerState() == PlayerState.Stopped
							&& activity.statusText != null
							&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
						status = "";
					}
				}
				activity.setTrackTitle(status);
			} else if ("azmah.music.classic.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("azmah.music.classic.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("azmah.music.classic.extra.ERROR_MESSAGE");
				if (status != null) {
					activity.setTrackTitle(status);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		final Audio66846 activity;

		public SetRingtoneReceiver(Audio66846 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("azmah.music.classic.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("azmah.music.classic.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies playlist-manager results: after a load or expand it adopts the manager's current
	 * playlist, reapplies the stored shuffle and repeat modes, hands it to the service and redraws
	 * the list, while a failed load falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		final Audio66846 activity;

		public PlaylistManagerReceiver(Audio66846 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("azmah.music.classic.Audio66846.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field changes: the service is pointed at the new
				// playlist when it has none or already holds this activity's playlist, so playback
				// of some other playlist is left alone.
				boolean syncNeeded = false;
				if (activity.audioService != null) {
					Playlist audioServicePlaylist = activity.audioService.getPlaylist();
					if (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(activity.playlist)) {
						syncNeeded = true;
					}
				}
				// Modes come from preferences rather than from the loaded playlist, so choices
				// made since it was saved take effect.
				RepeatMode repeatMode = activity.getRepeatMode();
				ShuffleMode playlistMode = activity.getPlaylistMode();
				Playlist currentPlaylist = Audio66846_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					activity.playlist = currentPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setShuffleMode(playlistMode);
					activity.syncServicePlaylist(activity.playlist);
					activity.refreshPlaylistView(activity.getListView());
					activity.updateShuffleIcon(activity.getPlaylistMode());
					activity.updateRepeatIcon(activity.getRepeatMode());
					// The adopted playlist, now carrying the current modes, is handed back to the
					// manager to save.
					activity.savePlaylist();
					if (syncNeeded) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refreshPlaylist();
					}
					activity.updateSeekBar();
					// When the service is paused on this playlist, the time starts blinking again,
					// matching what a Paused broadcast does.
					if (activity.audioService != null && activity.isPlayingPlaylist()) {
						if (activity.audioService.getPlayerState() == PlayerState.Paused) {
							if (activity.timeBlinker != null) {
								activity.timeBlinker.start();
							}
						}
					}
				}
			} else if ("azmah.music.classic.Audio66846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, it is rebuilt from the resource arrays
				// instead.
				activity.expandPlaylist();
			} else if ("azmah.music.classic.Audio66846.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncNeeded = false;
				if (activity.audioService != null) {
					Playlist audioServicePlaylist = activity.audioService.getPlaylist();
					if (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(activity.playlist)) {
						syncNeeded = true;
					}
				}
				RepeatMode repeatMode = activity.getRepeatMode();
				ShuffleMode playlistMode = activity.getPlaylistMode();
				Playlist currentPlaylist = Audio66846_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					activity.playlist = currentPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setShuffleMode(playlistMode);
					activity.syncServicePlaylist(activity.playlist);
					activity.refreshPlaylistView(activity.getListView());
					activity.updateShuffleIcon(activity.getPlaylistMode());
					activity.updateRepeatIcon(activity.getRepeatMode());
					if (syncNeeded) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refreshPlaylist();
					}
				}
				// The spinner shown by expandPlaylist is hidden whether or not a playlist came
				// back.
				activity.hideRefreshSpinner();
			} else if ("azmah.music.classic.Audio66846.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("azmah.music.classic.Audio66846.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("azmah.music.classic.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Only ERROR_EXPANDING hides the spinner; valueOf throws on a status name it
					// does not know.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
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

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service is pointed at this playlist before the play intent so the track
					// index refers to it; with no playlist, index 0 is sent.
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					String action = audioService.getPlayAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

					intent.putExtra("azmah.music.classic.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("azmah.music.classic.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					String action = audioService.getPauseAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// isPlayingPlaylist returning true already means audioService is non-null, so no
				// separate null check is needed here.
				if (isPlayingPlaylist()) {
					String action = audioService.getPreviousAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					String action = audioService.getNextAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Sequential becomes shuffle, and any other mode becomes sequential.
				if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
					applyShuffleMode(ShuffleMode.SHUFFLE, getString(
							R.string.audio_shuffle_is_on));
				} else {
					applyShuffleMode(ShuffleMode.SEQUENTIAL, getString(
							R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode mode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (mode) {
				case OFF: // turn repeat one on
					applyRepeatMode(RepeatMode.ONE_TRACK, getString(
							R.string.repeating_current_song));
					break;
				case ALL_TRACKS: // turn repeat off
					applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK: // turn repeat all on
					applyRepeatMode(RepeatMode.ALL_TRACKS, getString(
							R.string.repeating_all_songs));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		// The item id carries the list row set in onCreateContextMenu and the group id carries the
		// option; row plus playlistOffset gives the track index, and an item id of -1 goes
		// straight to the superclass.
		int contextItemId = item.getItemId();
		if (contextItemId != -1) {
			int position = contextItemId + playlistOffset;
			int groupId = item.getGroupId();
			AudioItem audioItem = null;
			switch (groupId) {
			case RINGTONE_OPTION: {
				if (ringtoneEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_SOUND_OPTION: {
				if (notificationEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_SOUND_OPTION: {
				if (alarmEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			case TRACK_INFO_OPTION: {
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						// The item is parked in pendingItem before the progress dialog is shown;
						// onPrepareDialog for that dialog starts the actual lookup.
						pendingItem = audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;
			}
			case SHARE_OPTION: {
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist == null) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					} else {
						String trackName = null;
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// An item with neither title nor uri yields an empty string, so the
							// share text falls back to listening_to with the app title.
							String text = buildNowPlayingText(audioItem);
							trackName = text.length() == 0 ? getString(R.string.listening_to,
									ActivityHelper.getAppTitle(this, themeId)) : text;
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
						if (trackName != null) {
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
						}
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			case PLAY_OPTION: {
				playTrackAt(position);
				break;
			}
			case PLAY_NOW_OPTION: {
				playTrackAt(position);
				break;
			}
			case RESUME_OPTION: {
				// Acts only when the row is the current track of the playlist the service holds,
				// as judged by isSamePlaylist and isCurrentIndex.
				boolean canpause = audioService != null && playlist != null
						? playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) : false;
				if (canpause) {
					audioService.refreshPlaylist();
					audioService.setResumePending(false);
					String action = audioService.getPauseAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case PAUSE_OPTION: {
				boolean canpause = audioService != null && playlist != null
						? playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) : false;
				if (canpause) {
					audioService.refreshPlaylist();
					audioService.setResumePending(false);
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case STOP_OPTION: {
				if (audioService != null && playlist != null) {
					// On the current track the service seeks to 0; on any row a bound cache
					// service has that uri's stored value set to 0, and the list is redrawn only
					// if one of these happened.
					boolean canpause = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					boolean updateView = false;
					if (canpause) {
						audioService.refreshPlaylist();
						audioService.setResumePending(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemValue(playlist.getItemUri(position), 0);
						}
						updateView = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemValue(playlist.getItemUri(position), 0);
						updateView = true;
					}
					if (updateView) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case BUFFER_OPTION: {
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					// Only downloadable items that are not live streams are fetched. A bound cache
					// service is called directly; otherwise a DOWNLOAD intent starts
					// AudioCacheService, with AUTOPLAY true here and false for the plain download
					// below.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.getUri(), false, true);
						} else {
							Context context = getApplicationContext();
							Intent intent = new Intent("azmah.music.classic.AudioCache.action.DOWNLOAD", null, context,
									AudioCacheService.class);
							intent.putExtra("azmah.music.classic.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("azmah.music.classic.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			}
			case DOWNLOAD_OPTION: {
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.getUri(), false, false);
						} else {
							Context context = getApplicationContext();
							Intent intent = new Intent("azmah.music.classic.AudioCache.action.DOWNLOAD", null, context,
									AudioCacheService.class);
							intent.putExtra("azmah.music.classic.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("azmah.music.classic.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case CANCEL_DOWNLOAD_OPTION: {
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			}
			case DELETE_OPTION: {
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// A bound cache service deletes the item directly; otherwise a DELETE
						// intent starts the service with the item's uri.
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.getUri());
						} else {
							Context context = getApplicationContext();
							Intent intent = new Intent("azmah.music.classic.AudioCache.action.DELETE", null, context,
									AudioCacheService.class);
							intent.putExtra("azmah.music.classic.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				// Unknown groups return the superclass result directly and skip setting handled.
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// set up music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls come from a ViewStub; when inflation yields no view, the stub is hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView != null) {
				TextView view = (TextView) inflatedView.findViewById(R.id.track_title);
				if (view != null) {
					try {
						// parseColor throws IllegalArgumentException on a bad color string; the
						// title then keeps its layout color.
						view.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {}
				}
			} else {
				stub.setVisibility(View.GONE);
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

		View shuffle = findViewById(R.id.indicator_shuffle_box);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		View repeat = findViewById(R.id.indicator_repeat_box);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// -1 marks the theme as not yet resolved.
		if (themeId == -1) {
			themeId = ActivityHelper.getThemeId(this);
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ActivityHelper.setupActionBar(ab, false, theme.getThemeResource(this, "classic"));
			ActivityHelper.applyTheme(this, ab, themeId);
		}

		ListView list = getListView();
		registerForContextMenu(list);

		// set background image
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio66846_background_image);
		}

		// restore any saved dialog state (orientation change)
		boolean restoringTrackInfo = false;

		// restore any saved data
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A restore counts as a track-info restore when the info dialog was showing or a
			// lookup was still pending.
			restoringTrackInfo = showingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// The restored title is written straight to the view so it shows without waiting
				// for a broadcast.
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} // load playlist

		playlistNeedsRefresh = false;
		// If the manager is already loading or expanding, its broadcast will deliver the playlist,
		// so no new request is made here.
		if (!Audio66846_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio66846_track_types,
					R.array.Audio66846_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, sent to the manager as the maximum
				// age of the saved playlist.
				long maxAge = 24 * 60 * 60 * 1000;
				// if the track info dialog is being restored, load the saved playlist whatever its age
				if (restoringTrackInfo) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// get default playlist information
				playlist = new PlaylistBuilder(this)
						.setId("Audio66846/playlist_483263_499528_66846")
						.addTracks(this, R.array.Audio66846_track_files,
						   R.array.Audio66846_track_titles, R.array.Audio66846_track_descriptions,
						   R.array.Audio66846_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC)
						.setShuffleMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwnerClassName(getClass().getName())
						.build();
				// set view information
				refreshPlaylistView(list);
			}
		} else {
			// Only a fresh start recomputes expandability; after recreation the flag restored from
			// the bundle is kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio66846_track_types,
						R.array.Audio66846_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio66846_PlaylistManager.isExpanding(this)) {
				// The spinner request is held in refreshPending until the options menu exists.
				showRefreshSpinner();
			}
		}

		// allow use of volume keys for media
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

		WindowHelper.configureWindow(this);

		// set display rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Adds entries only for a valid playlist index. Each entry's item id is the raw list row,
		// which onContextItemSelected turns back into a track index, and the ringtone entry also
		// needs canSetRingtone.
		int position = info.position + playlistOffset;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(TRACK_INFO_OPTION, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && canSetRingtone()) {
				menu.add(RINGTONE_OPTION, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(NOTIFICATION_SOUND_OPTION, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(ALARM_SOUND_OPTION, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(SHARE_OPTION, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each dialog is built once per activity and reused; onPrepareDialog updates its contents
		// before each show.
		switch (id) {
		case HELP_DIALOG: {
			return DialogFactory.createDefaultDialog(this);
		}
		case GETTING_TRACK_INFO_DIALOG: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new ProgressCancelListener266846(this));
			return dialog;
		}
		case TRACK_INFO_DIALOG: {
			LayoutInflater inflater = LayoutInflater.from(this);
			// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
			// dialog's views.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogOkListener66846(this))
					.setOnCancelListener(
							new DialogCancelListener66846(this))
					.create();
		}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the list menu and then the default menu. The share provider gets an intent
		// built from the state at this moment, and the refresh item stays only when
		// needRefreshAction is set.
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					Intent intent = buildShareIntent();
					provider.setShareIntent(intent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		menuInflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				// Replays a spinner request made before the menu existed.
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Cancels any running metadata task and drops references to the service, the pending item
		// and the background image drawables.
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		AudioService localPlayer = audioService;
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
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
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Row plus offset gives the track index; negative indexes are ignored.
		int trackIndex = position + playlistOffset;
		if (trackIndex >= 0) {
			playTrackAt(trackIndex);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		if (itemId == R.id.stop) {
			if (audioService != null) {
				String action = audioService.getStopAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		} else if (itemId == R.id.refresh) {
			// List position and player state are saved first, because refreshPlaylistView reads
			// listIndex and listTop back when the expanded list arrives.
			savePlayerState();
			expandPlaylist();
			handled = true;
		} else if (itemId == R.id.share) {
			Intent shareIntent = buildShareIntent();
			startActivity(shareIntent);
			handled = true;
		} else if (itemId == R.id.shuffle_mode_on) {
			// The shuffle choices leave handled false, so the item also goes on to ActivityHelper
			// and the superclass.
			applyShuffleMode(ShuffleMode.SHUFFLE, null);
		} else if (itemId == R.id.shuffle_mode_off) {
			applyShuffleMode(ShuffleMode.SEQUENTIAL, null);
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				applyRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				applyRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				applyRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (itemId == R.id.goto_current_track) {
			if (playlist != null) {
				AudioService svc = audioService;
				// A true isPlayingPlaylist means svc is non-null. The list scrolls to the
				// service's current index minus playlistOffset and returns early, skipping the
				// toast.
				if (isPlayingPlaylist() && svc.getPlaylist().getCurrentIndex() != -1) {
					getListView().setSelection(svc.getPlaylist().getCurrentIndex() - playlistOffset);
					return true;
				}
			}
			Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
		}
		if (!handled) {
			if (ActivityHelper.handleOptionsItemSelected(this, item)) {
				handled = true;
			} else {
				handled = super.onOptionsItemSelected(item);
			}
		}
		return handled;
	}

	@Override
	protected void onPause() {
		// Saves list position and player state to the activity's own preferences on every pause.
		ActivityTracker.onPause(this);
		super.onPause();
		savePlayerState();
		activityPaused = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For the info dialog it copies each trackInfo field into its view, hiding heading, line
		// and text for empty fields; for the progress dialog it starts the lookup for pendingItem.
		super.onPrepareDialog(id, dialog);
		String defaultText = null;
		switch (id) {
		case TRACK_INFO_DIALOG: {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleTextView.setText(trackInfoTitle);
						} else {
							defaultText = getString(R.string.track_has_no_title);
							titleTextView.setText(defaultText);
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting to the scroll view runs the runnable after the pending
								// layout pass, once the new text has been measured.
								scrollView.post(new ScrollRunnable66846(this, scrollView));
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		}
		case GETTING_TRACK_INFO_DIALOG: {
			AudioItem item = pendingItem;
			if (item != null) {
				// Live streams are looked up in the background unless the uri equals lastHtml; a
				// repeat posts empty metadata at once.
				if (item.getType().isLiveStream()) {
					if (hasNewHtml(item.getUri())) {
						pendingItem = item;
						UrlMetadataCallback66846 urlMetadataCallback = new UrlMetadataCallback66846(this,
								item);
						MetadataTask2 metadataTask2 = new MetadataTask2(urlMetadataCallback);
						metadataTask = metadataTask2;
						metadataTask2.execute(new String[] { item.getUri() });
					} else {
						// same stream as the last lookup
						postMetadata(item, StreamMetadata.empty());
					}
				} else {
					pendingItem = item;
					FileMetadataCallback fileMetadataCallback = new FileMetadataCallback(this, item);
					// Assets are opened under the playlist folder when it is set: folder music and
					// file a.mp3 give music/a.mp3, while a null or empty folder uses the file name
					// alone.
					if (item.isAsset()) {
						MetadataLoader metadataLoader = new MetadataLoader(fileMetadataCallback);
						metadataTask = metadataLoader;
						try {
							String fileName = item.getUri();
							final String folderName = playlist != null ? playlist.getFolder() : null;
							String assetPath = folderName != null && !"".equals(folderName)
									? folderName + "/" + fileName : fileName;
							metadataLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if (mainHandler != null) {
								mainHandler.post(new MetadataErrorPost(this, item));
							}
						}
					} else {
						// Items that are not assets are read by uri through AudioFileLoader.
						AudioFileLoader audioFileLoader = new AudioFileLoader(fileMetadataCallback);
						metadataTask = audioFileLoader;
						audioFileLoader.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// With nothing pending, a posted runnable drops the progress dialog and shows a toast.
				if (mainHandler != null) {
					mainHandler.post(new UnableToGetInfoRunnable(this));
				}
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = null;
		MenuItem subItem = null;
		int subItemId = -1;
		SubMenu shuffleMenu, repeatMenu;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null) {
				subItemId = getPlaylistMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				subItem = shuffleMenu.findItem(subItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			repeatMenu = item.getSubMenu();
			if (repeatMenu != null) {
				subItemId = -1;
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					subItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					subItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					subItemId = R.id.repeat_mode_all;
					break;
				default:
					subItemId = R.id.repeat_mode_off;
				}
				subItem = repeatMenu.findItem(subItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus status = Audio66846_PlaylistManager.getPlaylistStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept until onResume, which applies it to the list and clears it.
		listState = savedInstanceState.getParcelable("listState");
	}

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
		activityPaused = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Scroll is saved only while the info dialog shows; otherwise onCreate restores 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollViewWidget = trackInfoView.findViewById(R.id.scrollview);
				if (scrollViewWidget != null) {
					trackInfoScrollY = scrollViewWidget.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);
		ActivityHelper.updateActionBar(getSupportActionBar(), themeId);
		playerType = PodcastPreferences.getPlayerType(this);
		// Both flags are checked so a bind already in progress is not repeated.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("azmah.music.classic.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("azmah.music.classic.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("azmah.music.classic.broadcast.STATE_CHANGED");
			intentFilter.addAction("azmah.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("azmah.music.classic.broadcast.POSITION_CHANGED");
			intentFilter.addAction("azmah.music.classic.broadcast.TRACK_CHANGED");
			intentFilter.addAction("azmah.music.classic.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("azmah.music.classic.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("azmah.music.classic.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"azmah.music.classic.Audio66846.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("azmah.music.classic.Audio66846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("azmah.music.classic.Audio66846.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("azmah.music.classic.Audio66846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("azmah.music.classic.Audio66846.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio66846_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cleared so setTrackTitle and the Stopped handler look the views up again after a
		// restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
		ActivityTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService audioService = this.audioService;
	}

	/**
	 * Text comes from the service when it has a prepared track (listening_to with the title plus
	 * any shareable uri), otherwise from the playlist's current item, and otherwise from
	 * listening_to with the app title.
	 */
	private Intent buildShareIntent() {
		String nowPlayingText = "";
		if (audioService != null && audioService.isPrepared()) {
			String audioItemTitle = audioService.getNowPlayingText();
			if (audioItemTitle != null && audioItemTitle.length() > 0
					&& !audioItemTitle.equals(getString(R.string.no_track))) {
				nowPlayingText = getString(R.string.listening_to, audioItemTitle);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (item.hasShareableUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.getUri();
				}
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
		}
		if (nowPlayingText.length() == 0) {
			String themeActionBarLabel = ActivityHelper.getAppTitle(this, themeId);
			nowPlayingText = getString(R.string.listening_to, themeActionBarLabel);
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
		return intent;
	}

	/**
	 * Builds "title (band, composer, subtitle)" with empty parts left out. For example, title
	 * "Air" with composer "Bach" and no band or subtitle gives "Air (Bach)". Live streams get
	 * their uri appended, an item without a title falls back to its uri, and a non-empty result is
	 * wrapped in the listening_to string (an empty one is returned as is).
	 */
	private String buildNowPlayingText(AudioItem nowPlaying) {
		String bands = "";
		String titles = "";
		String composers = "";
		String text = nowPlaying != null ? nowPlaying.getTitle() : "";
		if (text != null && text.length() > 0) {
			// The local names differ from the getters: bands holds the artist, composers the album
			// and titles the year.
			bands = nowPlaying.getArtist();
			composers = nowPlaying.getAlbum();
			titles = nowPlaying.getYear();
			boolean haveBands = bands != null && bands.length() > 0;
			boolean haveComposers = composers != null && composers.length() > 0;
			boolean haveTitles = titles != null && titles.length() > 0;
			if (haveBands || haveComposers || haveTitles) {
				text += " (";
				if (haveBands) {
					text += bands;
					if (haveComposers) {
						text += ", " + composers;
					}
					if (haveTitles) {
						text += ", " + titles;
					}
				} else if (haveComposers) {
					text += composers;
					if (haveTitles) {
						text += ", " + titles;
					}
				} else {
					text += titles;
				}
				text += ")";
			}
			if (nowPlaying.hasShareableUri()) { // include url if this track is a live stream
				if (text.length() > 0) {
					text += " ";
				}
				text += nowPlaying.getUri();
			}
		} else {
			text = nowPlaying != null ? nowPlaying.getUri() : "";
			if (text == null || text.length() <= 0) {
				text = "";
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Maps a RingtoneManager type to its display string; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String type = null;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			type = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			type = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			type = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return type;
	}

	/**
	 * True unless the device reports PHONE_TYPE_NONE, that is, no phone radio; a missing
	 * TelephonyManager also counts as true.
	 */
	private boolean canSetRingtone() {
		boolean canSet = false;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			canSet = true;
		}
		return canSet;
	}

	/**
	 * Sets the mode on this playlist and on the service's playlist, shuffles them when turning
	 * shuffle on, stores the mode name under PLAYLIST_MODE, and shows msg when it is non-empty.
	 */
	private void applyShuffleMode(ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.setShuffleMode(mode);
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.setShuffleMode(mode);
			// The service's copy is shuffled only when its order differs from this playlist's
			// after the first shuffle, or when there is no local playlist.
			if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
				audioServicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes before returning, so the next getPlaylistMode reads the new mode.
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	void updateShuffleIcon(ShuffleMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (mode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Sets the mode on the service and on this playlist, updates the icon, stores the name under
	 * REPEAT_MODE and shows msg when non-empty.
	 */
	private void applyRepeatMode(RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	void updateRepeatIcon(RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Pause shows only when playing and the service holds this playlist; otherwise play shows, so
	 * exactly one of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean enablePause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (enablePause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (enablePause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * listTop is the first visible child's top offset, so setSelectionFromTop in
	 * refreshPlaylistView puts that row back at the same spot; with no children it is 0.
	 */
	private void savePlayerState() {
		int listIndex = getListView().getFirstVisiblePosition();
		int listTop = 0;
		View subView = getListView().getChildAt(0);
		listTop = subView == null ? 0 : subView.getTop();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putInt("listIndex", listIndex);
				prefsEditor.putInt("listTop", listTop);
				if (playlist != null) {
					prefsEditor.putString("playerState", playlist
							.getPlayerState().name());
					int track = playlist.getCurrentIndex();
					prefsEditor.putInt("currentTrack", track);
				}
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps in the current playlist, then
	 * restores the saved scroll position.
	 */
	private void refreshPlaylistView(ListView list) {
		if (list != null) {
			BaseAdapter adapter = null;
			if (getListAdapter() == null) {
				adapter = new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio66846
				);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter playlistAdapter =
						(PlaylistAdapter) getListAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) { // restore saved position
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				ListView listView = getListView();
				listView.setSelectionFromTop(listIndex, listTop);
			}

			if (playlistNeedsRefresh && playlist != null && audioService != null) {
				int listIndex = 0;
				// Reads as idle, or active on a different playlist, since && binds tighter than
				// ||.
				if (audioService.isIdle() || audioService.isActive() && !playlist
						.isSamePlaylist(audioService.getPlaylist())) {
					playTrackAt(listIndex);
				}
				playlistNeedsRefresh = false;
			}
		}
	}

	// hands the loaded playlist to the audio service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new playlist. When the service holds a different
		// instance of a different playlist, the method returns without touching the service.
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!audioServicePlaylist.isSameInstance(playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// find the current track in the loaded playlist
					int currentTrack = audioServicePlaylist.getCurrentIndex();
					// The service's index is trusted only when the item there is the one being
					// played; otherwise the current item is searched in newPlaylist, first as an
					// item and then by uri.
					if (currentTrack == -1 || !AudioItem
							.isSameItem(audioServicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentTrack = newPlaylist.indexOf(audioItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(audioItem.getUri());
							}
						} else {
							currentTrack = -1;
						}
					}
					// set current track of loaded playlist if found in loaded playlist
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The service's player state is copied whenever it had a playlist.
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			// Reached when the service had no playlist or when the sync went ahead.
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}

	/**
	 * True only when both the service and playlist exist and the service's playlist passes
	 * isSamePlaylist.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
	}

	/**
	 * False for a null url or one equal to lastHtml; true otherwise, including before any lookup
	 * has set lastHtml.
	 */
	boolean hasNewHtml(String url) {
		if (url != null) {
			if (lastHtml != null) {
				if (url.equals(lastHtml)) return false;
			}
			return true;
		}
		return false;
	}

	// true when the cache service holds a file for this uri
	boolean isCached(String uri) {
		// A null or empty uri or an unbound cache service gives false without touching the file
		// system.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getItemPath(uri)).exists();
	}

	/**
	 * For real metadata the song title goes two line breaks below the item title, so "Radio" with
	 * song "Tune" gives Radio, a blank line, then Tune. The empty instance, matched by identity,
	 * gives just the item title. Artist, album and year are always cleared.
	 */
	void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.getCurrentListeners(), metadata.getUniqueListeners()))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, metadata.getMaxListeners()))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, metadata.getBitrate()))
					.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Clears the pending lookup before posting, so a later save does not restart it, and
	 * MetadataPost applies the result on the handler's thread.
	 */
	void postMetadata(AudioItem item, StreamMetadata metadata) {
		metadataTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new MetadataPost(this, item, metadata));
		}
	}

	/**
	 * Sets the playlist's current index, and when the adapter has an item at that index and the
	 * service exists, points the service at this playlist and starts that index. The adapter must
	 * already be set.
	 */
	void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refreshPlaylist();
				audioService.setResumePending(false);
				String action = audioService.getPlayAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				intent.putExtra("azmah.music.classic.extra.TRACK_INDEX", index);
				startService(intent);
				// set null so we know to refresh;
				trackTitleView = null;
				// If the service is not bound yet, it is bound again with the play intent; once
				// bound, the seek bar is refreshed at once.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver expands
	 * the playlist on the latter.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("azmah.music.classic.Audio66846.PlaylistManager.action.LOAD", null,
				this, Audio66846_PlaylistManager.class);
		intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("azmah.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Gives the manager a fresh playlist carrying only the id and modes, plus the four resource
	 * array ids to fill it from; it saves afterwards and answers with PLAYLIST_EXPANDED or ERROR,
	 * and both hide the spinner shown here.
	 */
	final void expandPlaylist() {
		Context context = getApplicationContext();
		Intent intent = new Intent("azmah.music.classic.Audio66846.PlaylistManager.action.EXPAND", null,
				context, Audio66846_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(this)
				.setId("Audio66846/playlist_483263_499528_66846")
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setShuffleMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwnerClassName(getClass().getName())
				.build();
		if (newPlaylist != null) {
			// The receiver later reads the expanded result back through getCurrentPlaylist.
			Audio66846_PlaylistManager.setCurrentPlaylist(newPlaylist);
			// expand from files, titles, descriptions, and types resource only
			intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILES_RES_ID",
							R.array.Audio66846_track_files
			);
			intent.putExtra("azmah.music.classic.PlaylistManager.extra.TITLES_RES_ID",
							R.array.Audio66846_track_titles
			);
			intent.putExtra("azmah.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							R.array.Audio66846_track_descriptions
			);
			intent.putExtra("azmah.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							R.array.Audio66846_track_types
			);
			intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			intent.putExtra("azmah.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshSpinner();
		} else {
			Toast.makeText(this,
					R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshPlaylistView(getListView());
		}
	}

	final void savePlaylist() {
		Intent intent = new Intent("azmah.music.classic.Audio66846.PlaylistManager.action.SAVE", null,
				this, Audio66846_PlaylistManager.class);
		intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist is published through setCurrentPlaylist before the SAVE intent starts.
		Audio66846_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF; the playlist or service fallback runs only when
	 * preferences are unavailable, and valueOf throws on a stored name that matches no constant.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			String modeString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeString);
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
	 * Same as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	final ShuffleMode getPlaylistMode() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			String modeString = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(modeString);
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
	 * Needs mounted external storage and a valid item that is not a live stream, and TYPE_RINGTONE
	 * also needs canSetRingtone. Passing these starts SetRingtoneService with the item, folder and
	 * type; each failure shows a toast.
	 */
	private void setAsRingtone(int position, int saveAs) {
		String msg = null;
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.getType().isLiveStream()) {
						String mediaType = ringtoneTypeName(saveAs);
						msg = getString(R.string.unable_to_set_live_stream, mediaType);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else if (!canSetRingtone() && saveAs == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Context context = this;
						Intent intent = new Intent(context, SetRingtoneService.class);
						intent.putExtra("azmah.music.classic.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("azmah.music.classic.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("azmah.music.classic.SetRingtoneService.RINGTONE_TYPE", saveAs);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
		} else {
			String mediaType = ringtoneTypeName(saveAs);
			msg = getString(R.string.unable_to_set_no_external_storage, mediaType);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reuses one Toast, so quick mode changes replace the shown message rather than queue new
	 * toasts.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so onSaveInstanceState still has it.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	final void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Looks the seek bar up on each call. For this playlist on a prepared service it sets max to
	 * the duration and progress and time to the position, with -1 read as 0:00, and schedules
	 * seekUpdater a second later while playing; otherwise the bar is disabled.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener replaces the old one on each call.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener2(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else seekBar.setEnabled(false);
		}
	}

	/**
	 * With no menu item yet, the request waits in refreshPending for onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * Clears refreshPending too, so a later menu creation does not show the spinner again.
	 */
	final void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshPending = false;
	}
}
