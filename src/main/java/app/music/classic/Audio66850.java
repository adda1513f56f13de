/*
 * Lists one fixed set of tracks, drives an AudioService for playback and mirrors its broadcasts in
 * the seek bar, title and play/pause buttons. Tracks come straight from resource arrays or, when
 * Playlist.isExpandable holds, from Audio66850_PlaylistManager. PlaylistManagerReceiver turns that
 * manager's broadcasts into the playlist field and hands it to the service through applyPlaylist.
 * Shuffle and repeat modes persist in shared preferences and are copied onto both the local and
 * the service's playlist. onStart binds the service and registers three receivers, and onStop
 * reverses both. Track details load in the background from onPrepareDialog and come back through
 * postTrackInfo on the main handler.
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

/**
 * Activity that lists the playlist's tracks and controls playback
 */
public class Audio66850 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * The activity's own track list. It is null until onCreate builds it or a
	 * PlaylistManagerReceiver broadcast delivers it, and those broadcasts replace it wholesale, so
	 * most methods check it for null first.
	 */
	Playlist playlist;
	PlaylistLoader loader;

	/**
	 * Static, so one helper serves every instance of this activity; onCreate uses it to pick the
	 * action bar theme resource.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();
    
    /** The theme index. */
    int themeIndex = -1;

	/**
	 * Null whenever no service is at hand, and onDestroy clears it. Uses are guarded by a null
	 * check or by isPlayingHere, which includes one.
	 */
	AudioService audioService;
	boolean serviceConnected;
	/**
	 * Optional cache service. While it is null, the download and delete menu actions start
	 * AudioCacheService with an intent instead, and isCached reports false.
	 */
	AudioCacheService cacheService;
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and nulled in onStop, so each is registered at most once per start.
	 */
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
	 * "StatusText" and decides whether stopped playback blanks the title.
	 */
	String statusText;
	/**
	 * isNewHtml compares this with a live stream's URI; when they are equal, onPrepareDialog skips
	 * the fetch and posts empty metadata. It is carried across recreation under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	/**
	 * True while the track info dialog is shown; onSaveInstanceState then records the dialog's
	 * scroll offset into trackInfoScrollY.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * setTrackInfo fills these texts and onPrepareDialog reads them. They are saved and restored
	 * with the instance state so the dialog survives recreation, and a null or empty text hides
	 * its row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. It is set before the progress dialog is shown and
	 * cleared by postTrackInfo, onDestroy and asset open failures. While set, it is saved as
	 * "GettingTrackInfo".
	 */
	AudioItem pendingItem;
	/**
	 * When true, updateList starts item 0 if the service is idle or busy with another playlist,
	 * then clears it; onCreate resets it to false.
	 */
	boolean pendingSelection;

	private MetadataListener trackInfoTask;
	/**
	 * Background metadata loader now running, if any; postTrackInfo drops the reference when a
	 * result arrives, and onDestroy cancels it.
	 */
	MetadataListener loadTask;
	private Toast toast = null;
	
	// state variables
	boolean bound = false;
	/**
	 * Set before both bindService calls so onStart does not bind again while a bind is pending;
	 * onStop unbinds when either this or bound is set and resets both.
	 */
	private boolean bindRequested = false;
	boolean blinkVisible = false;
	/**
	 * Offset from a list row to a playlist index. It is added in onListItemClick,
	 * onCreateContextMenu and onContextItemSelected, and subtracted when scrolling to the current
	 * track.
	 */
	private int listOffset;
	/**
	 * List scroll state captured in onRestoreInstanceState and applied once in onResume, then
	 * cleared so later resumes keep the user's own scrolling.
	 */
	private Parcelable listState;
	/**
	 * Keys in the "azmah.music.classic.AudioActivity" preferences that hold enum names. They are
	 * read back with valueOf, so a stored value must match a constant name.
	 */
	private static final String K_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String K_REPEAT_MODE = "REPEAT_MODE";
	
    private ImageButton playButton;
    private ImageButton pauseButton;
	/**
	 * Decides whether the playlist goes through Audio66850_PlaylistManager: loading versus
	 * building in onCreate, re-expanding or reloading in onRestart, and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it.
	 */
	private boolean needRefreshAction;
	
	private ImageView backgroundView;
	
	/**
	 * Refresh menu item; null until the options menu exists, or when refresh is not offered. While
	 * it is null, showRefreshing records the request in progressWhenReady.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the menu existed; onCreateOptionsMenu honours it, and
	 * it is saved across recreation.
	 */
	private boolean progressWhenReady;
	
	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean configChanging;
	static boolean debugFlag = true;
	
	/**
	 * The first four switches each gate both adding their context menu entry and acting on it.
	 * shareProviderEnabled chooses between a share action provider and removing the share item.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareProviderEnabled = true;
	
	// Used to notify the main thread
	private final Handler mainHandler = new Handler();

    /**
     * Blinks the current time text while paused. progressUpdater is posted on the seek bar to run
     * 1000 ms after updateSeekBar whenever the service is playing.
     */
    ProgressIndicator timeBlinker = new ProgressIndicator(new ProgressCallback66850(this));
    Runnable progressUpdater = new ProgressUpdater66850(this);
    
    // Display rotation at creation time
	private int rotation = -1;
	
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_CACHING_ERROR = 0;
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    private static final int MENU_RINGTONE = 1;
    /**
     * Context menu group ids. Each entry's item id carries the row position, so the group alone
     * selects the action in onContextItemSelected.
     */
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RESUME = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REPLAY = 18;
    private static final int MENU_DELETE = 19;
	
	/**
	 * audioConnection is used by both bindService calls and released by unbindService in onStop.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnection66850(this);
	private ServiceConnection cacheConnection = new AudioCacheServiceConnection66850(this);
	
	// Text describing the given audio item
	private String describeItem(AudioItem item) {
		// For example, title "Song", artist "A" and shoutcast "S" give "Song (A, S)", and a
		// visible path follows after a space. With no title, the path alone is used. A non-empty
		// result is wrapped in listening_to; an empty one is returned as is.
		String description = "";
		if (item != null) {
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				description = title;

				String artist = item.getArtist();
				String album = item.getAlbum();
				// The value returned by getYear is treated as the shoutcast part and always comes
				// last inside the parentheses.
				String shoutcast = item.getYear();
				boolean hasArtist = artist != null &&
					artist.length() > 0;
				boolean hasAlbum = album != null &&
					album.length() > 0;
				boolean hasShoutcast = shoutcast != null &&
					shoutcast.length() > 0;
				// With no artist, album "B" and shoutcast "S", the branches below give "Song (B,
				// S)". With only artist "A" they give "Song (A)", and with none of the three no
				// parentheses are added.
				if (hasArtist || hasAlbum || hasShoutcast) {
					description += " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum) {
							description += ", " + album;
						}
						if (hasShoutcast) {
							description += ", " + shoutcast;
						}
					}
					else if (hasAlbum) {
						description += album;
						if (hasShoutcast) {
							description += ", " + shoutcast;
						}
					}
					else if (hasShoutcast) {
						description += shoutcast;
					}
					description += ")";
				}
				
				// The URI is added only for titled items that report a shareable URI, separated
				// from the title text by a space.
				if (item.hasShareableUri()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.getUri();
				}
			}
			else {
				String path = item.getUri();
				if (path != null && path.length() > 0) {
					description = item.getUri();
				}
			}
		}
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}
	
	/**
	 * Runs checks in order: external storage is mounted, a playlist exists, the position holds an
	 * item, the item is not a live stream, and ringtones are allowed here. The first failing check
	 * shows a long toast and stops. Only when all pass does SetRingtoneService start with the
	 * item, the playlist folder and the RingtoneManager type. The type must be one of the three
	 * ringtone constants, because getSoundTypeName throws for others.
	 */
	private void setAsSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.getType().isLiveStream()) {
			    		Toast.makeText(
			    			this,
			    			getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
			    			Toast.LENGTH_LONG).show();
					}
					else if (!isNonPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
			    		Toast.makeText(
			    			this,
			    			R.string.unable_to_set_ringtone_on_wifi,
			    			Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("azmah.music.classic.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("azmah.music.classic.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("azmah.music.classic.SetRingtoneService.RINGTONE_TYPE", type);
				    	startService(intent);
					}
				}
				else {
		    		Toast.makeText(
		    			this,
		    			R.string.error_could_not_get_selected_item,
		    			Toast.LENGTH_LONG).show();
				}
			}
			else {
	    		Toast.makeText(
	    			this,
	    			R.string.error_no_playlist,
	    			Toast.LENGTH_LONG).show();
			}
		}
		else {
    		Toast.makeText(
    			this,
    			getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
    			Toast.LENGTH_LONG).show();
		}
	}

	// Ask the playlist manager to load the saved playlist
	private void loadPlaylist(long expiryMilliseconds) {
		// Asks the playlist manager service to read "Audio66850_playlist.json", passing the max
		// age unchanged. The outcome returns to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
		// PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
		Intent intent = new Intent(
			"azmah.music.classic.Audio66850.PlaylistManager.action.LOAD",
			null,
			this,
			Audio66850_PlaylistManager.class);

		intent.putExtra(
			"azmah.music.classic.PlaylistManager.extra.FILENAME",
			"Audio66850_playlist.json");
		intent.putExtra(
			"azmah.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS",
			expiryMilliseconds);
		startService(intent);
	}
	
	/**
	 * Does nothing for a null list. The adapter is created on the first call and afterwards only
	 * given the new playlist, so the ListView keeps one adapter across loads.
	 */
	private void updateList(ListView list) {
		if (list != null) {
			// Create the list adapter
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(
					this,
					playlist,
					R.layout.audio_list_row_audio66850));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the list view state
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			// The scroll position comes from the values savePlaybackState wrote and defaults to
			// row 0 with offset 0 when none were saved.
			if (prefs != null) {
		        int listIndex = prefs.getInt("listIndex", 0);
		        int listTop = prefs.getInt("listTop", 0);
				ListView listView = getListView();
				listView.setSelectionFromTop(listIndex, listTop);
			}
			
			// Respond to a pending play selection
			if (pendingSelection && playlist != null && audioService != null) {
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle() ||
					(audioService.isActive() && !isThisPlaylist))
				{
					playItem(0);
				}
				pendingSelection = false;
			}
		}
	}
	
	/**
	 * Fill the track info fields from the item and its stream status
	 * 
	 * @param item		the audio item
	 * @param metadata	the stream status, or the empty metadata
	 */
	void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		// Metadata counts only when it is not the shared StreamMetadata.empty() instance. A
		// non-empty song title then follows two line separators, so title "Radio" and song "Tune"
		// give "Radio", a blank line, then "Tune". The shoutcast text lists status, listeners,
		// peak, maximum and bitrate on separate lines; status 0 reads as offline and any other
		// value as online.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + separator + separator + metadata.getSongTitle();
			}
			else {
				trackInfoTitle = item.getTitle();
			}
			trackInfoShoutcast = new StringBuilder()
				.append(metadata.getStreamStatus() != 0 ?
					getString(R.string.metadata_status_online) :
					getString(R.string.metadata_status_offline))
				.append(separator)
				.append(getString(R.string.metadata_current_listeners,
					metadata.getCurrentListeners(), metadata.getUniqueListeners()))
				.append(separator)
				.append(getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()))
				.append(separator)
				.append(getString(R.string.metadata_max_listeners, metadata.getMaxListeners()))
				.append(separator)
				.append(getString(R.string.metadata_bitrate, metadata.getBitrate()))
				.toString();
		}
		else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked here, so onPrepareDialog hides those rows;
		// only the title, shoutcast and description rows can show for items filled this way.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Check whether the given path has a cached local copy
	 * 
	 * @param path	the item path
	 * @return	true if the cached file exists
	 */
	boolean isCached(String path) {
		// False when the cache service is absent or the path is null or empty; otherwise it checks
		// whether a file exists at the cache service's path for it.
		return cacheService != null &&
			path != null &&
			path.length() > 0 &&
			new File(cacheService.getItemPath(path)).exists();
	}
	
	/**
	 * Initialize or reinitialize player state from a copy of the given playlist
	 * 
	 * @param playlist the playlist to use
	 */
	void applyPlaylist(Playlist playlist) {
		// Needs both the service and the playlist; with no service playlist, it just hands the new
		// list over. When the service holds a different instance, the new list must contain the
		// same items in any order, or the method returns without touching the service.
		if (audioService != null && playlist != null) {
			Playlist otherPlaylist = audioService.getPlaylist();
			if (otherPlaylist != null) {
				Playlist.ensureInitialized();
				
				// Make the index of the new playlist match the current track
				if (!otherPlaylist.isSameInstance(this.playlist)) {
					
					// Check that the other playlist has the same items, regardless of shuffle order
					if (!otherPlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// If the other playlist's index matches its current item, we're good to go
					int index = otherPlaylist.getCurrentIndex();
					// The service list's index is reused only while it still points at the
					// service's current item. Otherwise the current item is looked up in the new
					// list, first as an item and then by URI, with -1 meaning not found. For
					// example, a match at 7 sets index 7, while a miss leaves the list's index
					// unchanged.
					if (index == -1 || !AudioItem.isSameItem(otherPlaylist.getItem(index), audioService.getCurrentItem())) {
						// Find the current item in the new playlist
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOfUri(item.getUri());
							}
						}
						else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The player state is copied even when the instances match, so the list mirrors
				// the service before setPlaylist and refreshPlaylist hand it over.
				playlist.setPlayerState(audioService.getPlayerState());
			}
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
		}
	}

	/**
	 * Clears loadTask and pendingItem first, so the fetch no longer counts as running and is not
	 * saved as "GettingTrackInfo". It then posts MetadataRunnable66850 with the result, to run on
	 * the thread that created mainHandler.
	 */
	void postTrackInfo(AudioItem item, StreamMetadata metadata) {
		loadTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new MetadataRunnable66850(this, item, metadata));
		}
	}
	
	/**
	 * Any mode other than SHUFFLE, including the default branch, shows the off icon; a layout
	 * without the indicator is skipped.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (shuffleMode) {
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
	 * handle shuffle mode commands and icon clicks
	 * 
	 * @param shuffleMode	shuffle mode (Sequential or Shuffle)
	 * @param message		a message to show the user or null for no message
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		// Shuffles the local list first. The service's list is reshuffled only when hasSameOrder
		// says it differs from the local one, so a list that already matches keeps the order
		// produced above.
		if (playlist != null) {
			playlist.setShuffleMode(shuffleMode);
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist list = null;
		if (audioService != null) {
			list = audioService.getPlaylist();
		}
		if (list != null) {
			list.setShuffleMode(shuffleMode);
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if (!(playlist != null && list.hasSameOrder(playlist))) {
					list.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		// commit writes synchronously, so getPlaylistMode sees the new value at once, for instance
		// in onPrepareOptionsMenu and in the playlist broadcasts.
		SharedPreferences sharedPreferences = getSharedPreferences("azmah.music.classic.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(K_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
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
	 * handle repeat mode commands and icon clicks
	 * 
	 * @param repeatMode	repeat mode (Off, One Track, or All Tracks)
	 * @param message		a message to show the user or null for no message
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		// The repeat mode goes to the service itself and to the local playlist, each skipped when
		// absent. The icon and the preference are updated in every case.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIcon(repeatMode);

		SharedPreferences sharedPreferences = getSharedPreferences("azmah.music.classic.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(K_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The incoming flag counts only when the service is playing this activity's playlist. For
	 * example, true while another playlist plays becomes false, which shows play and hides pause.
	 * The buttons are looked up once and cached.
	 */
	private void updateControls(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingHere();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility((isPlaying ? View.GONE : View.VISIBLE));
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility((isPlaying ? View.VISIBLE : View.GONE));
		}
	}
	
	/**
	 * True for a non-null string that differs from lastBadHtml; a null URI counts as already seen.
	 */
	private boolean isNewHtml(String html) {
		boolean bad = html != null && !html.equals(lastBadHtml);
		return bad;
	}
	
	// Play from the given item
	void playItem(int index) {
		// Sets the index on the local list, then reads the row item from the adapter, so the
		// adapter must already exist. Nothing reaches the service unless both the item and the
		// service are present.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem selected = (AudioItem) getListAdapter().getItem(index);
		if (selected != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			// Pushes the playlist to the service, clears any pending resume and starts the play
			// action with TRACK_INDEX set to the chosen index.
			audioService.setResumePending(false);
			Intent intent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass());
			intent.putExtra("azmah.music.classic.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes updateSeekBar look it up again and write the
			// service's now playing text.
			trackTitleView = null;
			
			// try starting directly
			if (!bound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}
	
	/**
	 * Show a toast message
	 * 
	 * @param message	the text to show
	 */
	private void showToast(String message) {
		// Reuses one Toast, so a new message replaces the text of the one already shown instead of
		// queueing another. Null or empty messages show nothing.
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
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name = "";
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
	
	/**
	 * Looked up once and cached; when the layout lacks the view, the call does nothing.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Update the current playback time
	 *
	 * @param time	The time to display
	 */
	final void setCurrentTime(String time) {
		// startProgressIndicator acts only after this lookup has found currentTimeView.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	/**
	 * Builds an empty playlist carrying the id, the modes and the owner class, and parks it with
	 * the playlist manager. The manager is then asked to fill it from the four resource arrays,
	 * with SAVE_AFTER_EXPANDING set. The refresh spinner stays until PLAYLIST_EXPANDED, or an
	 * ERROR broadcast with status ERROR_EXPANDING, hides it.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
			"azmah.music.classic.Audio66850.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio66850_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		Playlist list = builder
			.setId("Audio66850/playlist_483263_499528_66850")
			.setExpandMode(ExpandMode.AUTOMATIC)
			.setShuffleMode(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setOwnerClassName(getClass().getName())
			.build();
		if (list != null) {
			Audio66850_PlaylistManager.setCurrentPlaylist(list);
			intent.putExtra(
				"azmah.music.classic.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio66850_track_files);
			intent.putExtra(
				"azmah.music.classic.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio66850_track_titles);
			intent.putExtra(
				"azmah.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio66850_track_descriptions);
			intent.putExtra(
				"azmah.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio66850_track_types);
			intent.putExtra(
				"azmah.music.classic.PlaylistManager.extra.FILENAME",
				"Audio66850_playlist.json");
			intent.putExtra(
				"azmah.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
			startService(intent);
			showRefreshing();
		}
		else {
    		// When the builder returns null, a long toast is shown and the current list is redrawn
    		// unchanged.
    		Toast.makeText(
    			this,
    			R.string.unable_to_expand_playlist,
    			Toast.LENGTH_LONG).show();
			updateList(getListView());
		}
	}
	
	/**
	 * The track title shows the current track title and status
	 * 
	 * @param text	the title and status text
	 */
	final void setTrackTitle(String text) {
		// statusText is stored before the view lookup, so the text is kept even without a title
		// view.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * The stored preference wins. valueOf either returns a constant or throws
	 * IllegalArgumentException for an unknown name, so the fallbacks to playlist, service and OFF
	 * run only when the preferences object is null. With nothing stored, OFF is returned.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("azmah.music.classic.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString(K_REPEAT_MODE, RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * Works like getRepeatMode, with SEQUENTIAL as the default when no shuffle mode is stored.
	 */
	final ShuffleMode getPlaylistMode() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("azmah.music.classic.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = ShuffleMode.valueOf(prefs.getString(K_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getShuffleMode();
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Stores the first visible row and its top offset in this activity's own preferences. For
	 * example, row 12 scrolled 30 pixels off the top saves 12 and -30, which updateList restores
	 * with setSelectionFromTop. An empty list saves offset 0, and player state and current index
	 * are added when a playlist exists.
	 */
	private void savePlaybackState() {
		// Save ListView state
		ListView listView = getListView();
		int pos = listView.getFirstVisiblePosition();
		View view = listView.getChildAt(0);
		int top = (view == null) ? 0 : view.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", pos);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * Helper method to determine if we're playing the selection
	 * 
	 * @return	true if we're playing the selection
	 */
	final boolean isPlayingHere() {
		// True only when the service exists, this activity has a playlist, and isSamePlaylist
		// matches that playlist against the service's list.
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	

	// Despite its name this ends the paused blink and shows the time; stopProgressIndicator starts it.
	final void startProgressIndicator() {
		if (timeBlinker != null) {
			// Runs only once the current time view has been looked up.
			if (currentTimeView != null) {
				timeBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
    
	/**
	 * Returns true when no TelephonyManager is available or its phone type is anything but
	 * PHONE_TYPE_NONE, and false otherwise. The context menu offers ringtone only on true, and
	 * setAsSound refuses ringtones on false.
	 */
	private boolean isNonPhoneDevice() {
		boolean nonPhone = false;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			nonPhone = true;
		}
		return nonPhone;
	}

	/**
	 * The share text is chosen in order. First, when the service is prepared, comes its now
	 * playing text (unless empty or the no_track placeholder) plus any shareable URI, whatever
	 * playlist it plays. Next is describeItem on the local current item, and last the app title.
	 */
	private Intent buildShareIntent() {
		String share = "";
		if (audioService != null && audioService.isPrepared()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 &&
				!title.equals(getString(R.string.no_track)))
			{
				share = getString(R.string.listening_to, title); 
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.hasShareableUri()) {
				if (share.length() > 0) {
					share += " ";
				}
				share += item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			share = describeItem(playlist.getCurrentItem());
  		}
    	if (share.length() == 0) {
    		share = getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeIndex));        	
    	}
    	
    	Intent intent = new Intent(Intent.ACTION_SEND);
    	intent.setType("text/plain");
    	intent.putExtra(Intent.EXTRA_TEXT, share);
    	return intent;
    }
	
	/**
	 * If the menu is not built yet, the request is parked in progressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshing() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	/**
	 * Zeroes the bar and the current time; a missing seek bar only skips the bar.
	 */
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
     * Also clears the parked request, so a later menu build does not show a stale spinner.
     */
    final void hideRefreshing() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressWhenReady = false;
	}

	/**
	 * Update the seek bar and the playback controls
	 */
	final void updateSeekBar() {
		// Looks the seek bar up on every call. It stays disabled unless this playlist is the one
		// playing. Once the track is prepared, the maximum is the duration, and a position of -1
		// shows 0:00.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingHere()) {
				seekBar.setEnabled(false);
			}
			else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The title is written only when the cached view was dropped, as playItem and
					// onStop do.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Update current time and total time
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTime(TimeFormatter.format(total));
					}
					else {
						setTotalTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				
				// Seek within the current track
				seekBar.setOnSeekBarChangeListener(new SeekListener66850(this));
				
				// Refreshes play/pause from the service state whether or not the track is
				// prepared.
				updateControls(audioService.isPlaying());
			}
		}
	}

    /**
     * Hands the playlist to the manager through its static setter before the SAVE request; the
     * resulting PLAYLIST_SAVED broadcast needs no handling.
     */
    final void savePlaylist() {
		Intent intent = new Intent(
			"azmah.music.classic.Audio66850.PlaylistManager.action.SAVE",
			null,
			this,
			Audio66850_PlaylistManager.class);
		intent.putExtra(
			"azmah.music.classic.PlaylistManager.extra.FILENAME",
			"Audio66850_playlist.json");
		Audio66850_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(intent);
    }
    
	final void stopProgressIndicator() {
    	if (timeBlinker != null) {
        	timeBlinker.start();
    	}
    }
    
    /**
     * Redraws both indicators from the stored modes, as a playlist broadcast does after replacing
     * the list.
     */
    void refreshIndicators() {
		updateShuffleIcon(getPlaylistMode());
		updateRepeatIcon(getRepeatMode());
    }

	/**
	 * Handles the service's playback broadcasts. Every action is ignored unless the service is
	 * playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingHere()) {
				if ("azmah.music.classic.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("azmah.music.classic.extra.STATE");
					intent.getIntExtra("azmah.music.classic.extra.PLAYER_TYPE", 0);
					// valueOf needs the STATE extra to name a PlayerState constant: an unknown
					// name throws IllegalArgumentException and a missing one NullPointerException.
					switch (PlayerState.valueOf(stateString)) {
						// Preparing shows the new title, switches to the pause button, ends any
						// blink and resets the position to 0:00.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updateControls(true);
							startProgressIndicator();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						// Stopped resets the bar, shows play and clears the title unless it is the
						// no_track placeholder.
						case Stopped:
							resetSeekBar();
							updateControls(false);
							startProgressIndicator();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updateControls(true);
							startProgressIndicator();
							break;
						// Paused shows play and starts blinking the current time.
						case Paused:
							updateControls(false);
							stopProgressIndicator();
							break;
						default:
							break;
					}
					// After every state change the rows are redrawn so each can show the new
					// state.
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
	
				else if ("azmah.music.classic.broadcast.POSITION_CHANGED".equals(action)) {
					// Position broadcasts only move a seek bar that has already been looked up.
					if (seekBar != null) {
						int position = intent.getIntExtra("azmah.music.classic.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
	
				else if ("azmah.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text becomes the no_track placeholder. A real text that arrives
					// while the service is stopped is blanked, unless the placeholder is already
					// showing.
					String tickerText = intent.getStringExtra("azmah.music.classic.extra.NOW_PLAYING_TEXT");
					if (tickerText == null || tickerText.length() == 0) {
						tickerText = getString(R.string.no_track);
					}
					else if (audioService != null &&
							audioService.getPlayerState() == PlayerState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
					{
						tickerText = "";
					}
					
					setTrackTitle(tickerText);
				}
	
				else if ("azmah.music.classic.broadcast.TRACK_CHANGED".equals(action)) {
					// Track changes need no handling here
				}
	
				else if ("azmah.music.classic.broadcast.ERROR".equals(action)) {
					// An error message, when present, replaces the track title.
					String message = intent.getStringExtra("azmah.music.classic.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}
	
	/**
	 * Registered for the ringtone service's two result actions, which are received but not acted
	 * on.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("azmah.music.classic.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// No action is taken on these results
			}
			else if ("azmah.music.classic.SetRingtoneService.ERROR".equals(action)) {
				// No action is taken on these results
			}
		}
	}

	/**
	 * Turns the playlist manager's broadcasts into the activity's playlist and passes it to the
	 * service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("azmah.music.classic.Audio66850.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service's list with
				// the previous local one; a service with no list also counts.
				boolean playing = audioService != null &&
							(audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSamePlaylist(playlist));
								
				// Copy the repeat and shuffle modes from the activity
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode playlistMode = getPlaylistMode();
				// The modes are read before the swap, so the stored preferences decide them rather
				// than the loaded file.
				Playlist loadedPlaylist = Audio66850_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(playlistMode);

	    			// applyPlaylist can return without giving the service anything when the items
	    			// differ; the playing branch below hands the list over anyway.
	    			applyPlaylist(playlist);

					updateList(getListView());
					refreshIndicators();
					// A loaded playlist is saved straight back, unlike an expanded one.
					savePlaylist();

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.refreshPlaylist();
		    		}

					updateSeekBar();
					if (audioService != null && isPlayingHere()) {
						// this might have been sent during pause
						if (audioService.getPlayerState() == PlayerState.Paused) {
							stopProgressIndicator();
						}
					}
				}
			}
			else if ("azmah.music.classic.Audio66850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Try it again
				expandPlaylist();
			}
			else if ("azmah.music.classic.Audio66850.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Takes the same steps as a load, but without saving, and the spinner is hidden
				// even when the manager has no playlist.
				boolean playing = audioService != null &&
							(audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSamePlaylist(playlist));

				// Copy the repeat and shuffle modes from the activity
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode playlistMode = getPlaylistMode();
				Playlist currentPlaylist = Audio66850_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(playlistMode);
	    			
					applyPlaylist(playlist);
					
					updateList(getListView());
					refreshIndicators();
					
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.refreshPlaylist();
		    		}

					// Already saved when expanded
				}
				hideRefreshing();
			}
			else if ("azmah.music.classic.Audio66850.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once saved
			}
			else if ("azmah.music.classic.Audio66850.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
				// changes anything, by hiding the spinner, and other statuses are ignored.
				String text = intent.getStringExtra("azmah.music.classic.PlaylistManager.extra.STATUS");
				if (text != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(text);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshing();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public static class AudioCacheServiceReceiver extends BroadcastReceiver {

		Audio66850 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache broadcasts need no handling here
		}
	}

	/**
	 * Cancels a running loader, drops the pending item and the service reference, and detaches the
	 * background image.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		AudioService service = audioService;
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;
		audioService = null;
    	// Clearing both the image and background drawables leaves the view holding no reference to
    	// the loaded picture.
    	if (backgroundView != null) {
    		backgroundView.setImageDrawable(null);
    		backgroundView.setBackgroundDrawable(null);
    		backgroundView = null;
    	}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Dispatches the control buttons and indicator boxes by view id; a null view is ignored.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
                	// Play pushes the local playlist to the service first, then starts it at the
                	// local current index, or at 0 with no playlist.
                	audioService.setPlaylist(playlist);
            		audioService.refreshPlaylist();
					
					Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
					intent.putExtra("azmah.music.classic.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("azmah.music.classic.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// Previous and next go through the service only when it plays this playlist.
				// Otherwise they just move the local index and redraw the rows without playing, or
				// show a toast when there is no playlist.
				if (isPlayingHere()) {
					Intent intent = new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
		    		Toast.makeText(
		    			this,
		    			R.string.error_no_playlist,
		    			Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingHere()) {
					Intent intent = new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
		    		Toast.makeText(
		    			this,
		    			R.string.error_no_playlist,
		    			Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				// Toggles between the two shuffle modes, taking the stored one as the current
				// state.
				if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
  	 * The item id holds the row position set in onCreateContextMenu, and listOffset turns it into
  	 * a playlist index. An id of -1, or an unknown group, goes to the superclass.
  	 */
  	@Override
  	public boolean onContextItemSelected(android.view.MenuItem item) {
  		boolean processed = false;
  		int position = item.getItemId();
  		if (position != -1) {
  			position += listOffset;
  			processed = true;
  			int groupId = item.getGroupId();
  	  		switch (groupId) {
  				case MENU_RINGTONE:
  					if (ringtoneEnabled) {
  						setAsSound(position, RingtoneManager.TYPE_RINGTONE);
  					}
  					break;
  				case MENU_NOTIFICATION_SOUND:
  					if (notificationEnabled) {
  						setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
  					}
  					break;
  				case MENU_ALARM_SOUND:
  					if (alarmEnabled) {
  						setAsSound(position, RingtoneManager.TYPE_ALARM);
  					}
  					break;
  				// Share builds its text with describeItem, falling back to the app title, and
  				// starts a plain text send intent only when an item was found.
  				case MENU_SHARE:
  					if (shareEnabled) {
  						Intent intent = null;
  						if (playlist != null) {
  							AudioItem handyItem = playlist.getItem(position);
  							if (handyItem != null) {
  								String share = describeItem(handyItem);
  					        	if (share.length() == 0) {
  					        		share = getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeIndex));        	
  					        	}
  					        	
  					        	intent = new Intent(Intent.ACTION_SEND);
  					        	intent.setType("text/plain");
  					        	intent.putExtra(Intent.EXTRA_TEXT, share);
  							}
  			    			else {
  			    	    		Toast.makeText(
  			    	    			this,
  			    	    			R.string.error_could_not_get_selected_item,
  			    	    			Toast.LENGTH_LONG).show();
  			    			}
  			    		}
  			    		else {
  			    			Toast.makeText(
  			    				this,
  			    				R.string.error_no_playlist,
  			    				Toast.LENGTH_LONG).show();
  			    		}
  			    		if (intent != null) {
  			    			startActivity(intent);
  			    		}
  					}
  	        		break;
  		  		case MENU_PLAY:
  		  			playItem(position);
  		  			break;
  		  		case MENU_RESUME:
  		  			playItem(position);
  		  			break;
  		  		// Pause and stop act only when the chosen row is the service's current track in
  		  		// the same playlist; any other row is ignored.
  		  		case MENU_PAUSE:
  		  			if (audioService != null && playlist != null) {
  		  				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist()) &&
  								   playlist.isCurrentIndex(position);
  		  				if (sameList) {
  		  					audioService.refreshPlaylist();
  		  					audioService.setResumePending(false);
  							Intent intent = new Intent(
  								audioService.getPauseAction(),
  								null,
  								this,
  								audioService.getClass());
  							startService(intent);
  		  				}
  		  			}
  		  			break;
  		  		case MENU_STOP:
  		  			if (audioService != null && playlist != null) {
  		  				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist()) &&
  								   playlist.isCurrentIndex(position);
  		  				if (sameList) {
  		  					audioService.refreshPlaylist();
  		  					audioService.setResumePending(false);
  							Intent intent = new Intent(
  								audioService.getStopAction(),
  								null,
  								this,
  								audioService.getClass());
  							startService(intent);
  		  				}
  		  			}
  		  			break;
  		  		// On the playing row, replay seeks to 0 and sets the cache service's stored value
  		  		// for the URI to 0. On another row it only resets that value, which needs the
  		  		// cache service. Rows are redrawn only after a change.
  		  		case MENU_REPLAY:
  		  			if (audioService != null && playlist != null) {
  		  				boolean changed = false;
  		  				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist()) &&
  								           playlist.isCurrentIndex(position);
  		  				if (sameList) {
  		  					audioService.refreshPlaylist();
  		  					audioService.setResumePending(false);
  		  					audioService.seekTo(0);
  		  					if (cacheService != null) {
		  						cacheService.setItemValue(playlist.getItemUri(position), 0);
				  			}
  		  					changed = true;
  		  				}
  		  				else if (cacheService != null) {
  		  					cacheService.setItemValue(playlist.getItemUri(position), 0);
  		  					changed = true;
  		  				}
  		  				if (changed) {
  		  					BaseAdapter adapter = (BaseAdapter) getListAdapter();
  		  					if (adapter != null) {
  		  						adapter.notifyDataSetChanged();
  		  					}
  		  				}
  		  			}
  		  			break;
  		  		// Live streams and items that cannot be downloaded are skipped. With the cache
  		  		// service, the download starts directly with autoplay; without it,
  		  		// AudioCacheService is started with a DOWNLOAD intent carrying the URI and
  		  		// AUTOPLAY true.
  		  		case MENU_DOWNLOAD_AND_PLAY:
  	  				if (playlist != null) {
  	  					AudioItem handyItem = playlist.getItem(position);
  	  					if (handyItem != null) {
  	  	  					if (handyItem.isDownloadable() && !handyItem.getType().isLiveStream()) {
  	  	  						if (cacheService != null) {
  	  	  							cacheService.downloadFile(handyItem.getUri(), false, true);
  	  	  						}
  	  	  						else {
  	  	  		  					Intent intent = new Intent(
  	  	  	  					    	"azmah.music.classic.AudioCache.action.DOWNLOAD",
  	  	  	  					    	null,
  	  	  	  					    	getApplicationContext(),
  	  	  	  					    	AudioCacheService.class);
  	  	  		  					intent.putExtra("azmah.music.classic.extra.FROM_URI", handyItem.getUri());
  	  	  		  					intent.putExtra("azmah.music.classic.extra.AUTOPLAY", true);
  	  	  		   					startService(intent);
  	  	  						}
  	  						}
  	  					}
  	  				}
  		  			break;
  		  		// Works like download and play, with autoplay false on both paths.
  		  		case MENU_DOWNLOAD:
  	  				if (playlist != null) {
  	  					AudioItem handyItem = playlist.getItem(position);
  	  					if (handyItem != null) {
  	  	  					if (handyItem.isDownloadable() && !handyItem.getType().isLiveStream()) {
  	  							if (cacheService != null) {
  	  	  							cacheService.downloadFile(handyItem.getUri(), false, false);
  	  							}
  	  							else {
		  		  					Intent intent = new Intent(
		  		  				    	"azmah.music.classic.AudioCache.action.DOWNLOAD",
		  		  				    	null,
		  		  				    	getApplicationContext(),
		  		  				    	AudioCacheService.class);
		  		  					intent.putExtra("azmah.music.classic.extra.FROM_URI", handyItem.getUri());
		  		  					intent.putExtra("azmah.music.classic.extra.AUTOPLAY", false);
		  		   					startService(intent);
  								}
  	  						}
  						}
  	  				}
  		  			break;
  		  		// Cancelling needs the cache service; without it nothing happens.
  		  		case MENU_CANCEL_DOWNLOAD:
  	  				if (playlist != null && cacheService != null) {
  	  					AudioItem handyItem = playlist.getItem(position);
  	  					if (handyItem != null) {
  	  	  					cacheService.cancelDownload(handyItem.getUri());
  						}
  	  				}
  		  			break;
  		  		// Delete uses the cache service when present and otherwise starts
  		  		// AudioCacheService with a DELETE intent for the URI.
  		  		case MENU_DELETE:
  	  				if (playlist != null) {
  	  					AudioItem handyItem = playlist.getItem(position);
  	  					if (handyItem != null) {
  	  						if (cacheService != null) {
  	  							cacheService.deleteItem(handyItem.getUri());
  	  						}
  	  						else {
  	  							Intent intent = new Intent(
  	  								"azmah.music.classic.AudioCache.action.DELETE",
  	  								null,
  	  								getApplicationContext(),
  	  								AudioCacheService.class);
  	  							intent.putExtra("azmah.music.classic.extra.FROM_URI", handyItem.getUri());
  	  							startService(intent);
  	  						}
  	  					}
  	  				}
  		  			break;
  				// Only sets pendingItem and shows the progress dialog; onPrepareDialog then starts
  				// the real fetch for that item.
  				case MENU_TRACK_INFO:
  	  				if (playlist != null) {
  	  					AudioItem handyItem = playlist.getItem(position);
  	  					if (handyItem != null) {
  	  						handyItem.getType().isLiveStream();
  	  						pendingItem = handyItem;
  	  						showDialog(DIALOG_GETTING_TRACK_INFO);
  	  					}
  	  				}
  		  			break;
  		  			
  				default:
  					processed = super.onContextItemSelected(item);
  			}
  		}
  		else {
  			processed = super.onContextItemSelected(item);
  		}

      	return processed;
  	}

	/**
	 * Builds the screen, restores saved state, then decides where the playlist comes from. The
	 * restore must come first, because the max age passed to loadPlaylist depends on the restored
	 * track info flags.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);

        // Create the player controls
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
        	viewStub.setLayoutResource(R.layout.music_controls);
        	// With NO_ID, the inflated root keeps the id from its own layout instead of taking one
        	// from the stub.
        	viewStub.setInflatedId(View.NO_ID);
        	View inflatedView = viewStub.inflate();
        	if (inflatedView != null) {
            	TextView title = (TextView) inflatedView.findViewById(R.id.track_title);
            	if (title != null) {
	            	try {
	            		// parseColor throws IllegalArgumentException for a malformed string, and
	            		// in that case the layout's color stays.
	            		title.setTextColor(Color.parseColor("#bebebe"));
	            	}
	            	catch (IllegalArgumentException e) {
	            		// keep the default text color
	            	}
            	}
        	}
        	else {
        		viewStub.setVisibility(View.GONE);
        	}
        }

        
        // Set up the existing play control widgets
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
		ImageButton skipBack = (ImageButton) findViewById(R.id.prev);
		if (skipBack != null) {
			skipBack.setOnClickListener(this);
		}
		ImageButton skipForward = (ImageButton) findViewById(R.id.next);
		if (skipForward != null) {
			skipForward.setOnClickListener(this);
		}
		
		// Set up the indicators
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}

		// -1 marks a theme not yet chosen, so a value set before onCreate is kept.
		if (themeIndex == -1) {
			themeIndex = ActivityHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActivityHelper.setupActionBar(actionBar, false, themeHelper.getThemeResource(this, "classic"));
			ActivityHelper.applyTheme(this, actionBar, themeIndex);
		}
		
		ListView listView = getListView();
		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);

    	backgroundView = (ImageView) findViewById(R.id.background_image);
    	if (backgroundView != null) {
    	   	ImageLoader.loadImage(backgroundView, getResources(), R.drawable.audio66850_background_image);
	    }
		
		// A fetch in progress or an open track info dialog both count as restoring track info.
		boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            String message = "got mLastBad7Html: " + lastBadHtml;
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        statusText = savedInstanceState.getString("StatusText");
    		if (statusText != null) {
    			setTrackTitle(statusText);
    		}
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Cleared so updateList does not start playback from this creation.
        pendingSelection = false;
        // While the manager is idle, expandable lists are loaded with a max age of 86400000 ms (24
        // × 60 × 60 × 1000, one day) or 0. Plain lists are built from the resource arrays and
        // shown at once.
        if (!Audio66850_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio66850_track_types,
				R.array.Audio66850_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				
				// Load the playlist from storage, reloading it when track info is being restored
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
		        PlaylistBuilder builder = new PlaylistBuilder(this);
		        playlist = builder
		        	.setId("Audio66850/playlist_483263_499528_66850")
					.addTracks(this,
					    R.array.Audio66850_track_files,
				        R.array.Audio66850_track_titles,
				        R.array.Audio66850_track_descriptions,
				        R.array.Audio66850_track_types)
				    .setExpandMode(ExpandMode.AUTOMATIC)
				    .setShuffleMode(getPlaylistMode())
				    .setRepeatMode(getRepeatMode())
				    .setOwnerClassName(getClass().getName())
				    .build();
		        updateList(listView);
			}
        }
        else{
	        // While the manager is busy, a fresh start only recomputes expandability, and a
	        // restored one keeps its saved flags; the spinner shows if it is expanding.
	        if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio66850_track_types,
					R.array.Audio66850_track_files);
	        	needRefreshAction = playlistExpandable;
			}
			if (Audio66850_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
        }
		
		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        
        WindowHelper.configureWindow(this);

		// Keep track of the display rotation
    	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
    		rotation = display.getRotation();
    	}
	}
	

	/**
	 * Row positions are stored as item ids without the offset, and onContextItemSelected adds
	 * listOffset back. Track info is offered only for a found item, ringtone only when
	 * isNonPhoneDevice is true, and the others according to their switches. An invalid position
	 * gets an empty menu.
	 */
	@Override
	public void onCreateContextMenu(
		ContextMenu menu, 
		View view,
       	ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position + listOffset;
		if (playlist != null) {
	      	if (playlist.isValidIndex(position)) {
	      		AudioItem item = playlist.getItem(position);
	      		if (item != null) {
	      			menu.setHeaderTitle(item.getTitle());
	      			menu.add(
      					MENU_TRACK_INFO,
	      				info.position,
	      				0,
	      				R.string.audio_context_menu_track_info);
	      		}
	      		else {
		      		menu.setHeaderTitle(R.string.audio_context_menu_title);
	      		}

  				if (ringtoneEnabled && isNonPhoneDevice()) {
	      			menu.add(
	      				MENU_RINGTONE,
	      				info.position,
	      				0,
	      				R.string.audio_context_menu_ringtone);
	      		}
	      		if (notificationEnabled) {
	      			menu.add(
	      				MENU_NOTIFICATION_SOUND,
	      				info.position,
	      				0,
	      				R.string.audio_context_menu_notification_sound);
	      		}
	      		if (alarmEnabled) {
	      			menu.add(
	      				MENU_ALARM_SOUND,
	      				info.position,
	      				0,
	      				R.string.audio_context_menu_alarm_sound);
	      		}
	      		if (shareEnabled) {
	      			menu.add(
	      				MENU_SHARE,
	      				info.position,
	      				0,
	      				R.string.audio_context_menu_share);
	      		}
	      	}
	    }
	}

    /**
     * The track info view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset. The progress dialog only shows a message,
     * and its work starts in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_CACHING_ERROR:
                dialog = DialogFactory.createDefaultDialog(this);
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(
                        android.R.string.ok, new TrackInfoOkListener66850(this))
                    .setOnCancelListener(new TrackInfoCancelListener66850(this))
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
	    		ProgressDialog progressDialog = new ProgressDialog(this);
	    		dialog = progressDialog;
	    		progressDialog.setMessage(getString(R.string.getting_track_info));
	    		progressDialog.setIndeterminate(true);
	    		progressDialog.setOnCancelListener(new LoadCancelListener(this));
                break;
                
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share provider gets an intent built now, so its text reflects playback at menu creation.
     * The refresh item is kept only when needRefreshAction is set, and a spinner requested earlier
     * is shown once the item exists.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getSupportMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);
    	if (shareProviderEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider sap = (ShareActionProvider)shareItem.getActionProvider();
				if (sap != null) {
					// Give the provider its history file and the intent to share
					sap.setShareHistoryFileName("share_history.xml");
					sap.setShareIntent(buildShareIntent());
				}
			}
    	}
    	else {
    		menu.removeItem(R.id.share);
    	}
		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshing();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Adds listOffset and plays that index; negative results are ignored.
	 */
	@Override
	protected void onListItemClick(ListView l, View view, int position, long id) {
		int index = position + listOffset;
		if (index >= 0) {
			playItem(index);
		}
		super.onListItemClick(l, view, position, id);
	}

	/**
	 * Refresh stores the scroll position first, so updateList can restore it when the expanded
	 * list arrives. The shuffle items leave processed false, so they are also offered to
	 * ActivityHelper and the superclass. The repeat items act only when a playlist exists.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean processed = false;
		int id = item.getItemId();
		switch (id) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
				processed = true;
				break;
			case R.id.refresh:
				// Save the list position so we can recall it after the list is drawn again
				savePlaybackState();
				
				expandPlaylist();
				
				processed = true;
				break;
			case R.id.share:
				startActivity(buildShareIntent());
				processed = true;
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
					processed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;

			// Scrolls to the service's current index minus listOffset; for example, index 5 with
			// offset 0 selects row 5. Any other case shows the no_current_track toast.
			case R.id.goto_current_track:
				if (playlist != null) {
					AudioService service = audioService;
					if (isPlayingHere() && service.getPlaylist().getCurrentIndex() != -1) {
						getListView().setSelection(service.getPlaylist().getCurrentIndex() - listOffset);
						processed = true;
						break;
					}
				}
	    		Toast.makeText(
	    			this,
	    			R.string.no_current_track,
	    			Toast.LENGTH_LONG).show();
				processed = true;
				break;
		}
		if (!processed) {
			// Handle item selection
	    	processed = ActivityHelper.handleOptionsItemSelected(this, item);
	        if (!processed) {
	    		processed = super.onOptionsItemSelected(item);
	    	}
		}
    	return processed;
	}

    /**
     * Saves scroll and player state on every pause and clears configChanging.
     */
    @Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();

        savePlaybackState();

		configChanging = false;
	}
    
    /**
     * For the info dialog, fields are filled only while showingTrackInfo is set. Artist, album,
     * year, shoutcast and description each show their heading, line and text when non-empty, and
     * hide all three otherwise. An empty title shows the track_has_no_title text.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
            	if (showingTrackInfo) {
                	if (trackInfoView != null) {
    	            	TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
    		            if (title != null) {
    			            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
    				            title.setText(trackInfoTitle);
    			            }
    			            else {
    			            	title.setText(getString(R.string.track_has_no_title));
    			            }
    		            }
    		            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
    		            View artistLine = trackInfoView.findViewById(R.id.artist_line);
    		            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
    		            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
    		            	if (artistHeading != null) {
    		            		artistHeading.setVisibility(View.VISIBLE);
    		            	}
    		            	if (artistLine != null) {
    		            		artistLine.setVisibility(View.VISIBLE);
    		            	}
    		            	if (artistText != null) {
    		            		artistText.setText(trackInfoArtist);
    		            		artistText.setVisibility(View.VISIBLE);
    		            	}
    		            }
    		            else {
		            		if (artistHeading != null) {
		            			artistHeading.setVisibility(View.GONE);
		            		}
		            		if (artistLine != null) {
		            			artistLine.setVisibility(View.GONE);
		            		}
		            		if (artistText != null) {
		            			artistText.setVisibility(View.GONE);
		            		}
    		            }
    		            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
    		            View albumLine = trackInfoView.findViewById(R.id.album_line);
    		            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
    		            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
    		            	if (albumHeading != null) {
    		            		albumHeading.setVisibility(View.VISIBLE);
    		            	}
    		            	if (albumLine != null) {
    		            		albumLine.setVisibility(View.VISIBLE);
    		            	}
    		            	if (albumText != null) {
    		            		albumText.setText(trackInfoAlbum);
    		            		albumText.setVisibility(View.VISIBLE);
    		            	}
    		            }
    		            else {
		            		if (albumHeading != null) {
		            			albumHeading.setVisibility(View.GONE);
		            		}
		            		if (albumLine != null) {
		            			albumLine.setVisibility(View.GONE);
		            		}
		            		if (albumText != null) {
		            			albumText.setVisibility(View.GONE);
		            		}
    		            }
    		            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
    		            View yearLine = trackInfoView.findViewById(R.id.year_line);
    		            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
    		            if (trackInfoYear != null && trackInfoYear.length() > 0) {
    		            	if (yearHeading != null) {
    		            		yearHeading.setVisibility(View.VISIBLE);
    		            	}
    		            	if (yearLine != null) {
    		            		yearLine.setVisibility(View.VISIBLE);
    		            	}
    		            	if (yearText != null) {
    		            		yearText.setText(trackInfoYear);
    		            		yearText.setVisibility(View.VISIBLE);
    		            	}
    		            }
    		            else {
		            		if (yearHeading != null) {
		            			yearHeading.setVisibility(View.GONE);
		                	}
		            		if (yearLine != null) {
		            			yearLine.setVisibility(View.GONE);
		            		}
		            		if (yearText != null) {
		            			yearText.setVisibility(View.GONE);
		            		}
    		            }
    		            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
    		            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
    		            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		            	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		            		if (shoutcastHeading != null) {
		                		shoutcastHeading.setVisibility(View.VISIBLE);
		                	}
		            		if (shoutcastLine != null) {
		            			shoutcastLine.setVisibility(View.VISIBLE);
		            		}
		                	if (shoutcastText != null) {
		                		shoutcastText.setText(trackInfoShoutcast);
    		            		shoutcastText.setVisibility(View.VISIBLE);
		                	}
    		            }
    		            else {
		            		if (shoutcastHeading != null) {
		            			shoutcastHeading.setVisibility(View.GONE);
		            		}
		                	if (shoutcastLine != null) {
		            			shoutcastLine.setVisibility(View.GONE);
		            		}
		                	if (shoutcastText != null) {
		                		shoutcastText.setVisibility(View.GONE);
		                	}
    		            }
    		            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
    		            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
    		            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
		            	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	        				if (descriptionHeading != null) {
	        					descriptionHeading.setVisibility(View.VISIBLE);
	        				}
    		            	if (descriptionLine != null) {
    		            		descriptionLine.setVisibility(View.VISIBLE);
    		            	}
		                	if (descriptionText != null) {
		                		descriptionText.setText(trackInfoDescription);
		                		descriptionText.setVisibility(View.VISIBLE);
		                		// The scroll runnable is posted so it runs after the new
		                		// description text has been set on the view.
		                		final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
		                		if (scroller != null) {
		                			scroller.post(new ScrollRunnable66850(this, scroller));
		                		}
		                	}
    		            }
    		            else {
	        				if (descriptionHeading != null) {
	        					descriptionHeading.setVisibility(View.GONE);
	        				}
	        				if (descriptionLine != null) {
	            				descriptionLine.setVisibility(View.GONE);
	            			}
	        				if (descriptionText != null) {
	        					descriptionText.setVisibility(View.GONE);
	        				}
    		            }
                	}
            	}
                break;
            
            case DIALOG_GETTING_TRACK_INFO:
            	// For the progress dialog, this starts the fetch for pendingItem, choosing the
            	// loader by the kind of item. Every path ends in a posted runnable or a loader
            	// that has a callback.
            	AudioItem item = pendingItem;
            	if (item != null) {
            		if (item.getType().isLiveStream()) {
		  				// A live stream whose URI equals lastBadHtml skips the request and gets
		  				// empty metadata at once.
		  				if (isNewHtml(item.getUri())) {
	  						pendingItem = item;
  		  					
	  		  				MetadataCallbackA callback = new MetadataCallbackA(this, item);
	  		  				MetadataTask2 task = new MetadataTask2(callback);
	  		  				loadTask = task;
	  		  				task.execute(item.getUri());
		  				}
		  				else {
		  					postTrackInfo(item, StreamMetadata.empty());
		  				}
	  				}
	  				else {
	  					pendingItem = item;
  		  					
	  					MetadataCallbackB callback = new MetadataCallbackB(this, item);
	  					// Bundled assets are opened as an AssetFileDescriptor and handed to
	  					// MetadataLoader.
	  					if (item.isAsset()) {
	    					MetadataLoader assetTask = new MetadataLoader(callback);
	    					loadTask = assetTask;
	    					try {
	    						String path = item.getUri();
	    						String folder = playlist != null ? playlist.getFolder() : null;
	    						// Asset paths are prefixed by the playlist folder when one is set,
	    						// so folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
	    						if (folder != null && !"".equals(folder)) {
	    							path = folder + "/" + path;
	    						}
	    						AssetFileDescriptor afd = getAssets().openFd(path);
	    						assetTask.execute(afd);
	    					}
		    				catch (IOException e) {
		    					// If the asset cannot be opened, the pending state is cleared and
		    					// IoErrorRunnable66850 is posted instead of a result.
		    					e.printStackTrace();
		    					loadTask = null;
	        					pendingItem = null;
	        					if (mainHandler != null) {
	        						mainHandler.post(new IoErrorRunnable66850(this, item));
	        					}
	    					}
	    				}
	    				else {
	    					// Other items are read by AudioFileLoader from their URI.
	    					AudioFileLoader task = new AudioFileLoader(callback);
	  		  				loadTask = task;
	  		  				task.execute(item.getUri());
	    				}
	  				}
            	}
            	else {
					// With no pending item, the dialog still gets a result through UnableToGetInfoRunnable.
					if (mainHandler != null) {
						mainHandler.post(new UnableToGetInfoRunnable(this));
					}
            	}
            	
                break;
        }
    }

	/**
	 * Checks the submenu entries that match the stored modes; an unexpected repeat mode falls into
	 * the OFF case.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
        	SubMenu shuffle = item.getSubMenu();
        	if (shuffle != null) {
        		MenuItem selected = shuffle.findItem(
    				getPlaylistMode() == ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on);
				if (selected != null) {
					selected.setChecked(true);
				}
        	}
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
        	SubMenu repeat = item.getSubMenu();
        	if (repeat != null) {
        		RepeatMode repeatMode = getRepeatMode();
        		int selectedId;
        		switch (repeatMode) {
        			default:
        			case OFF:
        				selectedId = R.id.repeat_mode_off;
        				break;
        			case ONE_TRACK:
        				selectedId = R.id.repeat_mode_single;
        				break;
        			case ALL_TRACKS:
        				selectedId = R.id.repeat_mode_all;
        				break;
        		}
        		MenuItem selected = repeat.findItem(selectedId);
        		if (selected != null) {
        			selected.setChecked(true);
        		}
        	}
        }
        return super.onPrepareOptionsMenu(menu);
    }
	
	/**
	 * For expandable playlists, the manager's last status decides the work. An expanded list is
	 * expanded again, a saved one is reloaded with a one-day max age, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus status = Audio66850_PlaylistManager.getPlaylistStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
    	listState = savedInstanceState.getParcelable("listState");
	}
	
	/**
	 * Applies the list state kept by onRestoreInstanceState once, then drops it.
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
	
	/**
	 * Marks a configuration change in progress; onPause resets the flag.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }
	
	/**
	 * Writes the keys that onCreate reads back. The pending item is stored only when set, and the
	 * dialog's scroll offset only when the dialog is showing and its scroll view is found.
	 */
	@Override
	public void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);

		listState = getListView().onSaveInstanceState();
    	icicle.putParcelable("listState", listState);
    	
    	if (pendingItem != null) {
    		icicle.putParcelable("GettingTrackInfo", pendingItem);
    	}
    	icicle.putString("LastBad7Html", lastBadHtml);
    	icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
		    	icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
    	icicle.putString("TrackInfoTitle", trackInfoTitle);
    	icicle.putString("TrackInfoAlbum", trackInfoAlbum);
    	icicle.putString("TrackInfoArtist", trackInfoArtist);
    	icicle.putString("TrackInfoYear", trackInfoYear);
    	icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	icicle.putString("TrackInfoDescription", trackInfoDescription);
    	icicle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    	icicle.putBoolean("NeedRefreshAction", needRefreshAction);
    	icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	icicle.putString("StatusText", statusText);
	}
	
	/**
	 * Binds to AudioService with the START action only when no binding exists or is pending. It
	 * then registers each receiver once and refreshes the seek bar from any service already at
	 * hand.
	 */
	@Override
	protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);
        
        ActivityHelper.updateActionBar(getSupportActionBar(), themeIndex);
        
        // Connect to the audio service
        playerType = PodcastPreferences.getPlayerType(this);
    	if (!bound && !bindRequested) {
			bindRequested = true;

	    	Intent intent = new Intent(
	    		"azmah.music.classic.audio.action.START",
	    		null,
	    		this,
	    		AudioService.class);
	    	intent.putExtra("azmah.music.classic.extra.PLAYER_TYPE", 0);
	    	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    	}
    	
    	// Register event receivers
    	if (audioReceiver == null) {
            // Each filter lists exactly the actions its receiver's onReceive tests for.
            IntentFilter intentFilter = new IntentFilter("azmah.music.classic.broadcast.STATE_CHANGED");
            intentFilter.addAction("azmah.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("azmah.music.classic.broadcast.POSITION_CHANGED");
            intentFilter.addAction("azmah.music.classic.broadcast.TRACK_CHANGED");
            intentFilter.addAction("azmah.music.classic.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
            	registerReceiver(audioReceiver, intentFilter);
            }
        }
		if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("azmah.music.classic.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("azmah.music.classic.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
            	registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("azmah.music.classic.Audio66850.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("azmah.music.classic.Audio66850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("azmah.music.classic.Audio66850.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("azmah.music.classic.Audio66850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("azmah.music.classic.Audio66850.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
            	registerReceiver(playlistReceiver, intentFilter);
            }
        }
        
        // Get the current time
        updateSeekBar();
    }

	/**
	 * Saves an expandable playlist unless the manager is saving or expanding, and cancels
	 * trackInfoTask. It unbinds when a binding exists or is pending and unregisters all three
	 * receivers. The cached title and seek bar views are dropped so the next start looks them up
	 * again, and the spinner is hidden.
	 */
	@Override
	protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio66850_PlaylistManager.isSavingOrExpanding(this)) {
        	savePlaylist();
        }
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        
        // Disconnect from the audio service
        if (bound || bindRequested) {
        	unbindService(audioConnection);
        	bound = false;
        	bindRequested = false;
        }
        
        // Unregister receivers
        if (audioReceiver != null) {
        	unregisterReceiver(audioReceiver);
        	audioReceiver = null;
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
        hideRefreshing();
        ActivityTracker.onStop(this);
    }

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

}
