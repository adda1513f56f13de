/*
 * A list screen shows one playlist and drives the audio service it binds to in onStart and unbinds
 * from in onStop. The playlist is either built from resource arrays or loaded and expanded by the
 * playlist manager service, whose broadcasts return the result. Playback commands go to the
 * service as intents whose actions the service supplies, and three receivers registered in onStart
 * report state, position, titles and playlist results back through the package-visible helpers
 * here. Shuffle and repeat modes persist in named shared preferences, and the list scroll position
 * is kept in the activity's own preferences. The track info dialog starts a background metadata
 * task, which posts its result back through uiHandler.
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
 * A single onClick handles every control button, choosing the action by view id.
 */
public class Audio66828 extends SherlockListActivity implements View.OnClickListener {

	private static final int DIALOG_HELP = 0;
    /**
     * Each playlist built here, in onCreate and in expandPlaylist, gets this id.
     */
    private static final String PLAYLIST_NAME = "Audio66828/playlist_483263_499528_66828";
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO_PROGRESS = 3;
	private static final String SHARE_HISTORY_FILE_NAME = "share_history.xml";
	/**
	 * The playlist manager receives this file name for LOAD, EXPAND and SAVE, so all three work on
	 * the same stored playlist.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audio66828_playlist.json";
	
	private static ThemeHelper themeProvider = new ThemeHelper();

	static boolean debugMode = true;
	
	
	private TextView trackTitleView; 

	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private ImageView backgroundImage;
	
	private View trackInfoView;

	/**
	 * The list view state is saved in onSaveInstanceState and restored in onRestoreInstanceState,
	 * then applied once in onResume and cleared.
	 */
	private Parcelable listState;
			
	/**
	 * The receivers replace this playlist when the manager loads or expands one. The audio service
	 * may hold this same playlist or a different one, which isPlayingFromPlaylist tells apart.
	 */
	Playlist playlist;

	PlaylistLoader listHelper;

	private MetadataListener trackInfoTask;

	TextView timeCurrentView;

	private TextView timeTotalView;

	/**
	 * This holds the last text passed to setTrackTitle, so it can be compared with the no-track
	 * string and saved across recreation.
	 */
	String statusText;
	

	/**
	 * -1 means the theme has not been read yet, and onCreate then fills it from ActivityHelper.
	 */
	int themeId = -1;

	/** Player type read from the preferences. */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * onRetainNonConfigurationInstance sets this to true, and onPause sets it back to false.
	 */
	private boolean retainingInstance;

	private Audio66828$PlaylistManagerReceiver playlistManagerReceiver;

	AudioCacheService cacheService;
	boolean cacheServiceBound;

	/** Refresh menu item, which shows a progress bar while refreshing. */
	private MenuItem refreshMenuItem;

	/**
	 * When this is false, onCreateOptionsMenu removes the refresh item. It is set when the
	 * resource track list has remote entries.
	 */
	private boolean needRefreshAction;

	/**
	 * True if the progress indicator should be shown in the refresh menu item
	 * when it's available.
	 */
	private boolean showProgressWhenReady;

	/**
	 * This is the scroll offset of the track info dialog, which is saved and restored with the
	 * instance state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * onPrepareDialog only fills the track info rows while this is true.
	 */
	boolean showingTrackInfo;
	/**
	 * Adding this to list positions gives playlist indexes. It starts at 0 and this class never
	 * changes it.
	 */
	private int listOffset;

	/**
	 * When this is set, bindPlaylistToList starts track 0 once if the service is idle or is
	 * playing a different playlist, then clears it. onCreate resets it to false.
	 */
	boolean pendingSync;

	/** A track that's waiting for its metadata to be fetched. */
	AudioItem pendingTrackItem;

	/**
	 * Handler used to switch back to the UI thread to update the UI after a
	 * background thread has finished fetching the metadata for a track.
	 */
	private final Handler uiHandler = new Handler();

	/** A task which is fetching metadata for a track. */
	MetadataListener metadataTask;

	/**
	 * This is true when the resource track list contains remote entries. It gates saving in onStop
	 * and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	
	/**
	 * These flags switch the ring-tone, notification, alarm and share entries on and off. All of
	 * them start enabled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareProviderEnabled = true;
	
	/**
	 * The service receiver starts this blinker on Paused, and the other states stop it.
	 */
	ProgressIndicator timeBlinker = new ProgressIndicator(new ProgressIndicatorCallback(this));
	/**
	 * This is the cached seek bar. onStop clears it, and updateSeekBar and the Stopped handling
	 * look it up again.
	 */
	SeekBar seekBar;

	/** Periodically update the seek bar while playing. */
	Runnable seekUpdater = new SeekUpdateRunnable66828(this);
	/**
	 * This is set as soon as bindService is called, before any connection arrives. onStart
	 * therefore does not bind twice, and onStop still unbinds when the connection never completed.
	 */
	private boolean bindRequested;
	
	/** Service that plays the audio. */
	AudioService audioService;

	/** Whether the audio service is currently bound. */
	boolean serviceBound = false;

	/**
	 * Each receiver is created and registered in onStart, then unregistered and nulled in onStop.
	 * A null field means it is not registered.
	 */
	private Audio66828$AudioServiceReceiver audioServiceReceiver;

	/**
	 * Both connection objects are kept for the activity's lifetime, so the same instance is passed
	 * to bindService and unbindService.
	 */
	private ServiceConnection audioServiceConnection = new AudioServiceConnection66828(this);
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection66828(this); 

	boolean blinkVisible = false;

	/** Rotation of the display. */
	private int displayRotation = -1;

	private Audio66828$SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Builds "title (artist, album, genre)" from the non-empty parts only. For example, title "A",
	 * artist "B", no album and genre "C" gives "A (B, C)". A title with no other parts is used
	 * alone, and an empty title falls back to the path. A non-empty result is passed through
	 * listening_to; an empty one (or a null item) gives "".
	 */
	private String buildTrackLabel(AudioItem item) {
		StringBuilder sb = new StringBuilder();
		String title = null;
		if (item != null) {
			title = item.getTitle();
			if (title != null && title.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				// The third part inside the parentheses is the item's year.
				String genre = item.getYear();

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasGenre = (genre != null && genre.length() > 0);
				if (hasArtist || hasAlbum || hasGenre) {
					sb.append(title).append(" ("); 
					if (hasArtist) {
						sb.append(artist);
						if (hasAlbum) {
							sb.append(", ").append(album);
						}
						if (hasGenre) {
							sb.append(", ").append(genre);
						}
					} else if (hasAlbum) {
						sb.append(album);
						if (hasGenre) {
							sb.append(", ").append(genre);
						}
					} else if (hasGenre) {
						sb.append(genre);
					}
					sb.append(")");
				} else {
					sb.append(title);
				}

				// A shareable URI is appended after a space. For example, title "A" with no other
				// parts and URI u gives "A u".
				if (item.hasShareableUri()) {
					sb.append(sb.length() > 0 ? " " : "").append(item.getUri());
				}
			} else {
				// Without a title, the URI alone is used, and the shareable check is skipped.
				String path = item.getUri();
				if (path != null && path.length() > 0) {
					sb.append(item.getUri());
				}
			}
		}

		// An empty builder returns "" rather than a wrapped empty string, so callers can tell
		// nothing was found and fall back to the app title.
		return sb.length() > 0 ? getString(R.string.listening_to, sb.toString()) : "";
	}

	/**
	 * Sets the specified song as a ringtone, notification sound or alarm
	 * sound.
	 * 
	 * @param index
	 *            Index within playlist of the song to set.
	 * @param ringType
	 *            The ringtone type constant from {@link RingtoneManager}.
	 */
	private void startSetRingtone(int index, int ringType) {
		// Each ring-tone type needs mounted external storage; otherwise a toast names the type
		// that could not be set.
		if (android.os.Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				// An index outside the playlist gives null and the could-not-get-item toast
				// instead of an exception.
				AudioItem item =
						playlist.isValidIndex(index) ? playlist.getItem(index)
								: null;
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasCellularRadio() && ringType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// SetRingtoneService does the work, and its outcome comes back as a
						// RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("azmah.music.classic.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("azmah.music.classic.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("azmah.music.classic.SetRingtoneService.RINGTONE_TYPE", ringType);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file and passes maxAgeMillis as the
	 * MAX_AGE_MILLISECS extra. onCreate and onRestart pass 86400000 ms, which is 24 hours, or 0
	 * when track info is being restored. The result arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent =
				new Intent(
						"azmah.music.classic.Audio66828.PlaylistManager.action.LOAD",
						null, this, Audio66828_PlaylistManager.class);
		intent.putExtra(
				"azmah.music.classic.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILE_NAME);
		intent
				.putExtra(
						"azmah.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMillis);
		startService(intent);
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps the playlist into the existing
	 * one. It then restores the saved scroll position and runs any pending sync. A null list view
	 * does nothing.
	 */
	void bindPlaylistToList(ListView lv) {
		if (lv != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio66828));
			} else {
				// The cast assumes that any adapter already set is the PlaylistAdapter created
				// above.
				PlaylistAdapter adapter = ((PlaylistAdapter) getListAdapter());
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// savePlaybackState writes these values in onPause and before a refresh, and both
			// default to 0, which is the top of the list.
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				// Restore saved list scrolling position.
				int listIndex = preferences.getInt("listIndex", 0);
				int listTop = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			if (pendingSync && playlist != null && audioService != null) {
				Playlist lockScreenPlaylist = audioService.getPlaylist();
				boolean isSamePlaylist =
						(playlist.isSamePlaylist(lockScreenPlaylist));
				// For example, if the service is active on another playlist, track 0 of this
				// playlist starts. If it is active on this same playlist, playback is left alone.
				if (audioService.isIdle()
						|| (audioService.isActive() && !isSamePlaylist)) {
					playTrackAtIndex(0);
				}
				pendingSync = false;
			}
		}
	}

	/**
	 * Shows track info for the specified item. The UI is updated on the UI
	 * thread.
	 * 
	 * @param item
	 *            the item with the metadata to show.
	 */
	void showTrackInfo(final AudioItem item,
			final StreamMetadata metadata) {
		// Clearing the task and the pending item first marks the fetch as finished, so
		// onSaveInstanceState no longer saves a pending item.
		metadataTask = null;
		pendingTrackItem = null;

		if (uiHandler != null) {
			// The dialog update is posted to the handler created with the activity, so it runs on
			// that thread whichever thread calls this.
			uiHandler.post(new TrackInfoPoster66828(this, item, metadata));
		}
	}

	/** Fills the track info texts from the item and its stream metadata. */
	void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		// StreamMetadata.empty() is compared by identity, so only that shared instance counts as
		// no metadata.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				// The song title goes below the item title after a blank line. For example,
				// "Radio" and "Song" give "Radio", an empty line, then "Song".
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			// Any nonzero stream status reads as online, and 0 reads as offline. The listener
			// counts and bitrate follow, one per line.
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
		// Artist, album and year are always cleared here, so onPrepareDialog hides those sections
		// for freshly fetched info.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/** True if the cache service holds a downloaded file for the path. */
	boolean isCached(String path) {
		// The null service and empty path cases are checked first, so getItemPath is only called
		// with a non-empty path.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getItemPath(path)).exists();
	}

	void updateShuffleIndicator(ShuffleMode mode) {
		ImageView imageView =
				(ImageView) findViewById(R.id.indicator_shuffle);

		if (imageView != null) {
			// The mode must not be null, because switching on a null enum throws.
			switch (mode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;

			case SHUFFLE:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}

	}

	/**
	 * Applies the mode to the activity's playlist, the service's playlist, the indicator and the
	 * preferences, then toasts the message if there is one.
	 */
	private void setPlaylistMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.setShuffleMode(mode);
			if (mode == ShuffleMode.SHUFFLE) {
				// Choosing SHUFFLE reshuffles the activity's playlist every time, even when it is
				// already shuffled.
				playlist.shuffle();
			}
		}

		Playlist lockScreenPlaylist =
				audioService != null ? audioService.getPlaylist()
						: null;
		if (lockScreenPlaylist != null) {
			lockScreenPlaylist.setShuffleMode(mode);
			// The service's playlist is shuffled only when there is no activity playlist or
			// hasSameOrder reports that the two orders differ.
			if (mode == ShuffleMode.SHUFFLE	&& (playlist != null
							? !lockScreenPlaylist.hasSameOrder(playlist)
							: true)) {
                lockScreenPlaylist.shuffle();
            }
		}

		updateShuffleIndicator(mode);

		SharedPreferences preferences =
				getSharedPreferences("azmah.music.classic.AudioActivity",
						MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// The mode is stored by enum name, and getPlaylistMode reads it back with valueOf;
				// commit writes it synchronously.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator =
				(ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;

			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Updates the service, the playlist, the indicator and the preferences in that order, then
	 * toasts a non-empty message.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		updateRepeatIndicator(mode);

		SharedPreferences preferences =
				getSharedPreferences("azmah.music.classic.AudioActivity",
						MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// The mode is stored by enum name, and getRepeatMode reads it back with valueOf.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Updates Play and Pause buttons depending on the service state.
	 * 
	 * @param isActive
	 *            true if the service is playing
	 */
	void updatePlayPauseButtons(boolean isActive) {
		// Pause shows only when the player is active and the service is playing this activity's
		// playlist. In every other case Play shows, so the controls never offer pause for another
		// playlist.
		boolean youTubeActive = isActive && (isPlayingFromPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (youTubeActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (youTubeActive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Returns true for a non-null value that differs from lastHtml. onPrepareDialog passes a live
	 * stream's URI to decide whether to fetch fresh metadata.
	 */
	boolean isNewMetadata(String html) {
		return html != null && ! html.equals(lastHtml);
	}

	/**
	 * Sets the index on the playlist, installs the playlist on the service and sends a play intent
	 * carrying TRACK_INDEX. Without a connected service reference, or without an item at that
	 * position, nothing is sent.
	 */
	void playTrackAtIndex(int index) {
        if (playlist != null) {
		    playlist.setCurrentIndex(index);
		}
        
		// The item comes from the list adapter, so the adapter must already be set.
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setResumePending(false);
			Intent intent =
					new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
			intent.putExtra("azmah.music.classic.extra.TRACK_INDEX", index);
			startService(intent);
			
			// Reset the track title view to force a refresh.
			trackTitleView = null; 
			
			// onStop unbinds without clearing audioService, so a later click can reach this point
			// while unbound and bind again.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void showToast(String text) {
		if (text != null  && text.length() > 0) {
			// One Toast is reused, so each new message replaces the text of the last one.
			if (toast == null) {
	    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    	}
	    	if (toast != null) {
	    		toast.setText(text);
	    		toast.show();
	    	}
		}
	    }

	private String getRingtoneTypeName(int ringType) {
		String result;
		switch (ringType) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;

		default:
			// Only the three RingtoneManager types are valid; any other value throws.
			throw new IllegalArgumentException("Invalid type: " + ringType);
		}
		return result;
	}

	private void setTotalTimeText(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}
	
	final void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Builds a playlist with this activity's id and current modes but without adding tracks, and
	 * publishes it as the manager's current playlist. It then asks the manager to expand it from
	 * the resource arrays and save it afterwards. The result arrives as PLAYLIST_EXPANDED or
	 * ERROR, and both of those hide the progress shown here.
	 */
	final void expandPlaylist() {
		Intent intent =
				new Intent(
						"azmah.music.classic.Audio66828.PlaylistManager.action.EXPAND",
						null, getApplicationContext(),
						Audio66828_PlaylistManager.class);
		Playlist newPlaylist =
				new PlaylistBuilder(this)
						.setId(PLAYLIST_NAME)
						.setExpandMode(ExpandMode.AUTOMATIC)
						.setShuffleMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
						.setOwnerClassName(getClass().getName()).build();

		if (newPlaylist != null) {
			Audio66828_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio66828_track_files);
			intent.putExtra("azmah.music.classic.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio66828_track_titles);
			intent.putExtra("azmah.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio66828_track_descriptions);
			intent.putExtra("azmah.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio66828_track_types);
			intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME",
					PLAYLIST_FILE_NAME);
			intent.putExtra("azmah.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);

			showRefreshProgress();
		} else {
			// If building fails, the list is rebound to whatever playlist the activity already
			// holds.
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			bindPlaylistToList(getListView());
		}
	}

	final void setTrackTitle(String title) {
		// statusText is updated even when the title view cannot be found, so the text is still
		// saved and compared.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);	
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * When preferences are available, the stored name, default OFF, is used. The playlist, service
	 * and OFF fallbacks below run only when getSharedPreferences returns null.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode result = null;
		SharedPreferences preferences =
				getSharedPreferences("azmah.music.classic.AudioActivity",
						MODE_PRIVATE);
		if (preferences != null) {
			result =
					RepeatMode.valueOf(preferences.getString(
							"REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.getRepeatMode();
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = RepeatMode.OFF;
			}
		}

		return result;
	}

	/**
	 * This follows the same order as getRepeatMode: the stored name, default SEQUENTIAL, comes
	 * first, and the playlist and service are only fallbacks.
	 */
	final ShuffleMode getPlaylistMode() {
		ShuffleMode result = null;
		SharedPreferences preferences =
				getSharedPreferences("azmah.music.classic.AudioActivity",
						MODE_PRIVATE);
		if (preferences != null) {
			result =
					ShuffleMode.valueOf(preferences.getString(
							"PLAYLIST_MODE",
							ShuffleMode.SEQUENTIAL.name()));
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.getShuffleMode();
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Records the first visible row and its top offset in pixels. For example, row 12 scrolled 30
	 * px up stores listIndex 12 and listTop -30, which setSelectionFromTop restores in
	 * bindPlaylistToList.
	 */
	private void savePlaybackState() {
		final int listIndex = getListView().getFirstVisiblePosition();
		View itemView = getListView().getChildAt(0);
		// An empty list has no child at 0, so the offset becomes 0.
		final int listTop = itemView == null ? 0 : itemView.getTop();

		SharedPreferences preferences = getPreferences(0);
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
	 * Returns false when there is no service reference or no playlist. Otherwise it returns
	 * whether the service's playlist isSamePlaylist as the activity's. Most UI updates check this
	 * first.
	 */
	final boolean isPlayingFromPlaylist() {
		boolean result = false;
		if (audioService != null) {
			if (playlist != null) {
				Playlist lockScreenPlaylist = audioService.getPlaylist();
				result = (playlist.isSamePlaylist(lockScreenPlaylist));
			}
		}
		return result;
	}

	private boolean hasCellularRadio() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio, so only a device that reports
		// PHONE_TYPE_NONE is treated as having none.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Builds the share text from the service's now-playing text plus the current item's shareable
	 * URI when the service is prepared. Failing that, it uses the label of the playlist's current
	 * item, and failing that, the app title.
	 */
	private Intent createShareIntent() {
		String title = "";
		if (audioService != null && audioService.isPrepared()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null
					&& trackTitle.length() > 0
					&& !trackTitle.equals(getString(R.string.no_track))) {
				title = getString(R.string.listening_to, trackTitle);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.hasShareableUri()) {
				title += (title.length() > 0 ? " " : "") +
						item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			title = buildTrackLabel(playlist.getCurrentItem());
		}

		if (title.length() == 0)
			title = getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeId));

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, title);
		return intent;
	}

	/**
	 * The refresh menu item only exists after onCreateOptionsMenu. Until then the request is
	 * remembered in showProgressWhenReady, and onCreateOptionsMenu replays it.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			showProgressWhenReady = false;
		} else {
			showProgressWhenReady = true;
		}
	}

	/** Removes the progress indicator from the refresh menu item. */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// The flag is cleared even when there is no menu item, so a pending request is dropped
		// too.
		showProgressWhenReady = false;
	}

	/** Updates the seek bar and the time texts from the audio service. */
	final void updateSeekBar() {
		// The seek bar is looked up again on every call, which replaces any cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// The seek bar is disabled unless the service is playing this activity's playlist.
			if (audioService != null && isPlayingFromPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					// A position of -1 means none is known, and it is shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// While the service reports playing, seekUpdater runs 1000 ms later, and
						// each call here posts it again.
						seekBar.postDelayed(seekUpdater, 1000);
					} 
				} else {
					seekBar.setProgress(0);
				}

				// A new SeekChangeListener is attached on each call.
				seekBar.setOnSeekBarChangeListener(new SeekChangeListener(this));

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The intent carries only the file name. The playlist itself is first set as the manager's
	 * current playlist, then the SAVE action is started.
	 */
	final void savePlaylist() {
		Intent intent =
				new Intent(
						"azmah.music.classic.Audio66828.PlaylistManager.action.SAVE",
						null, this,
						Audio66828_PlaylistManager.class);
		intent.putExtra(
				"azmah.music.classic.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILE_NAME);
		Audio66828_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands playListToApply to the service after carrying the current track index over from the
	 * service's old playlist, so playback stays on the same track. It does nothing without a
	 * service reference or a playlist.
	 */
	void applyPlaylist(Playlist playListToApply) {

		if (audioService != null && playListToApply != null) {
		    Playlist oldPlaylist = audioService.getPlaylist();
		    if (oldPlaylist != null) {
		    	Playlist.ensureInitialized();
		    	// Transfer the index to the new playlist so playback continues without skipping.
		    	if (!oldPlaylist.isSameInstance(playlist))
		    	{
		    		// The early return leaves the service on its old playlist, so neither
		    		// setPlaylist nor refreshPlaylist runs.
		    		if (!oldPlaylist.isSamePlaylist(playListToApply)) {
		    			// The old playlist can't be applied to the new one.
		    			return;
		    		}
		    		int index = oldPlaylist.getCurrentIndex();
		    		
		    		// If the old index does not point at the item the service is playing, the item
		    		// is looked up in the new playlist, first by identity and then by URI. For
		    		// example, if the playing item moved from index 3 to 5, the index becomes 5.
		    		if (index == -1 || !AudioItem.isSameItem(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
		    			// Try to find the same track in the new playlist.
		    			AudioItem currentTrack = audioService.getCurrentItem();
		    			index = currentTrack != null ? playListToApply.indexOf(currentTrack) : -1;
		    			if (index == -1 && currentTrack != null) {
		    				index = playListToApply.indexOfUri(currentTrack.getUri());
		    			}
		    		}
		    		
		    		// An index that was not found, -1, leaves the new playlist's own current index
		    		// unchanged.
		    		if (playListToApply.isValidIndex(index)) {
		    			playListToApply.setCurrentIndex(index);
		    		}
		    	}
		    	
		        // The player state is copied even when no index was carried, so rows reflect the
		        // service's state.
		        playListToApply.setPlayerState(audioService.getPlayerState());
		    }
		    audioService.setPlaylist(playListToApply);
		    audioService.refreshPlaylist();
	    }
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }

	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					Intent intent =
							new Intent(audioService.getPlayAction(),
									null, this,
									audioService.getClass());
					// Play starts at the playlist's current index, or at 0 when there is no
					// playlist.
					intent.putExtra("azmah.music.classic.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("azmah.music.classic.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent  intent =
							new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent  intent =
							new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is not playing this playlist, previous and next only move this
				// playlist's current index and redraw the list, without touching playback.
				if (isPlayingFromPlaylist()) {
					Intent intent =
							new Intent(audioService.getPreviousAction(), 
									null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingFromPlaylist()) {
					Intent intent =
							new Intent(audioService.getNextAction(), 
									null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Each click steps the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to
				// OFF, with a toast for each.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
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
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Item ids carry the list position set in onCreateContextMenu, and group ids pick the
		// action.
		final int itemId = item.getItemId();
		boolean handled = itemId != -1;
		if (handled) {
			// listOffset turns the list position into a playlist index.
			final int playlistIndex = listOffset + itemId;
			switch (item.getGroupId()) {
			case 1: // set ringtone
				if (ringtoneEnabled) {
					startSetRingtone(playlistIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2: // set notification sound
				if (notificationEnabled) {
					startSetRingtone(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3: // set alarm sound
				if (alarmEnabled) {
					startSetRingtone(playlistIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			case 6: // track info
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(playlistIndex);
					if (item2 != null) {
						item2.getType().isLiveStream();
						// Showing the progress dialog runs onPrepareDialog, which starts the
						// metadata fetch for pendingTrackItem.
						this.pendingTrackItem = item2;
						showDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
					}
				}
				break;

			case 4: // share
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(playlistIndex);
						if (shareItem != null) {
							String msg = buildTrackLabel(shareItem);
							// An empty label falls back to listening_to with the app title.
							if (msg.length() == 0)
								msg = getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Downloads through the cache service reference when there is one, otherwise through a
			// DOWNLOAD intent. Live streams and non-downloadable items are skipped. Autoplay is
			// true here and false in group 12.
			case 11: { // cache and play
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(playlistIndex);
					if (shareItem != null
							&& shareItem.isDownloadable()
							&& !shareItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(shareItem.getUri(), false, true);
						} else {
							Intent intent = new Intent("azmah.music.classic.AudioCache.action.DOWNLOAD", null, 
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("azmah.music.classic.extra.FROM_URI", shareItem.getUri());
							intent.putExtra("azmah.music.classic.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
			}
			break;
			
			case 12: { // cache
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(playlistIndex);
					if (shareItem != null 
							&& shareItem.isDownloadable()
							&& !shareItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(shareItem.getUri(), false, false);
						} else {
							Intent intent = new Intent("azmah.music.classic.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("azmah.music.classic.extra.FROM_URI", shareItem.getUri());
							intent.putExtra("azmah.music.classic.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
			break;
			
			case 13: { // cancel download
				// Cancelling needs the cache service reference, and without it nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem shareItem = playlist.getItem(playlistIndex);
					if (shareItem != null) {
						cacheService.cancelDownload(shareItem.getUri());
					}
				}
			}
			break;
			
			// Groups 14 and 15 both start the selected track.
			case 14: {
				playTrackAtIndex(playlistIndex);
			}
			break;

			case 15: {
				playTrackAtIndex(playlistIndex);
			}
			break;

			case 16: { // pause
				// Pause, stop and restart act on playback only when the chosen row is the current
				// track of the playlist the service is playing.
				boolean sendPause = false;
				if (audioService != null && playlist != null) {
					Playlist lockScreenPlaylist = audioService.getPlaylist();

					boolean isPlayingPlaylist = 
							(playlist.isSamePlaylist(lockScreenPlaylist) &&
									playlist.isCurrentIndex(playlistIndex));

					if (isPlayingPlaylist) {
						audioService.refreshPlaylist();
						audioService.setResumePending(false);
						sendPause = true;
					} 
				}

				if (sendPause) {
					Intent intent =
							new Intent(audioService.getPauseAction(),
									null, this,
									audioService.getClass());
					startService(intent);
				}
			}
			break;

			case 17: { // stop
				boolean sendStop = false;
				if (audioService != null && playlist != null) {
					Playlist lockScreenPlaylist = audioService.getPlaylist();

					boolean isPlayingPlaylist = 
							(playlist.isSamePlaylist(lockScreenPlaylist) &&
									playlist.isCurrentIndex(playlistIndex));

					if (isPlayingPlaylist) {
						audioService.refreshPlaylist();
						audioService.setResumePending(false);
						sendStop = true;
					} 
				}

				if (sendStop) {
					Intent intent =
							new Intent(audioService.getStopAction(),
									null, this,
									audioService.getClass());
					startService(intent);
				}
			}
			break;

			case 18: { // restart
				if (audioService != null && playlist != null) {
					Playlist lockScreenPlaylist = audioService.getPlaylist();

					boolean isPlayingPlaylist = 
							(playlist.isSamePlaylist(lockScreenPlaylist) &&
									playlist.isCurrentIndex(playlistIndex));

					boolean updateAdapter = false;
					if (isPlayingPlaylist) {
						audioService.refreshPlaylist();
						audioService.setResumePending(false);
						// Restart seeks to 0 and, when the cache service is present, resets the
						// stored value for the item to 0.
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemValue(playlist.getItemUri(playlistIndex), 0);
						}
						updateAdapter = true;
					} else if (cacheService != null) {
						cacheService.setItemValue(playlist.getItemUri(playlistIndex), 0);
						updateAdapter = true;
					} 
					
					if (updateAdapter) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			
			case 19: { // delete from cache
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(playlistIndex);
					if (shareItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(shareItem.getUri());
						} else {
							Intent intent = new Intent("azmah.music.classic.AudioCache.action.DELETE", null, 
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("azmah.music.classic.extra.FROM_URI", shareItem.getUri());
							startService(intent);
						}
					}
				}
			}
			break;

			default:
				// Any unknown group goes to the superclass.
				handled = super.onContextItemSelected(item);
				break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        
		// Inflates the music controls layout into the stub. setInflatedId(-1) gives the inflated
		// view no id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView titleView = (TextView) inflated.findViewById(R.id.track_title);
				if (titleView != null) {
					try {
						// parseColor throws IllegalArgumentException on a bad string, and the
						// catch keeps the layout's color.
						titleView.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Keep the default text color.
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

		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}

		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}

		// The theme id is read only while it is still -1.
		if (themeId == -1) {
			themeId = ActivityHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActivityHelper.setupActionBar(actionBar, false, themeProvider.getThemeResource(this, "classic"));
			ActivityHelper.applyTheme(this, actionBar, themeId);
		}

		ListView lv = getListView();
		registerForContextMenu(lv);
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio66828_background_image);
		}

		// This is true when a track info fetch or dialog was active before recreation, and then
		// the playlist load uses a maximum age of 0.
		final boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			String s = "got mLastBad7Html: " + lastHtml;
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingTrackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");		
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is restored right away, before the service reconnects.
			if (statusText != null) setTrackTitle(statusText);
			
			showProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		pendingSync = false;
		// If the manager is not already busy, a list with remote entries is loaded through the
		// manager. A list without them is built from resources and shown at once.
		if (!Audio66828_PlaylistManager.isLoadingOrExpanding(this)) {
			boolean playlistContainsRemoteEntries =
					Playlist.isExpandable(this, R.array.Audio66828_track_types,
							R.array.Audio66828_track_files);
			playlistExpandable = playlistContainsRemoteEntries;
			
			if (playlistContainsRemoteEntries) {
				needRefreshAction = true;
				requestPlaylistLoad(showingTrackInfo || gettingTrackInfo ? 0 : 86400000L);
			} else {
				// Load playlist from resources.
				Playlist newPlayList =
						new PlaylistBuilder(this)
								.setId(PLAYLIST_NAME)
								.addTracks(
										this,
										R.array.Audio66828_track_files,
										R.array.Audio66828_track_titles,
										R.array.Audio66828_track_descriptions,
										R.array.Audio66828_track_types)
								.setExpandMode(ExpandMode.AUTOMATIC)
								.setShuffleMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
								.setOwnerClassName(getClass().getName()).build();
				playlist = newPlayList;
				bindPlaylistToList(lv);
			}
		} else {
			// Otherwise a manager job is already running and its broadcast will deliver the
			// playlist. A fresh start only recomputes the refresh flags, while a recreated
			// activity keeps its saved ones.
			if (savedInstanceState == null) {
				boolean playlistContainsRemoteEntries =
						Playlist.isExpandable(this,
								R.array.Audio66828_track_types,
								R.array.Audio66828_track_files);
				playlistExpandable = playlistContainsRemoteEntries;
				needRefreshAction = playlistExpandable;
			}

			if (Audio66828_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// The volume keys control the music stream while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        
		WindowHelper.configureWindow(this);
        
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast assumes the menu is opened from the list, whose menu info carries the row
		// position.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// Items are added only for a valid playlist index, and each item id is the row position
		// that onContextItemSelected reads back.
		int index = listOffset + info.position;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
			    menu.setHeaderTitle(item.getTitle());
			    // Track info, group 6, is offered only when the item exists.
			    menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
				
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);	
			}
			
			// The ringtone entry needs a phone radio as well as the flag.
			if (ringtoneEnabled && hasCellularRadio()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_HELP:
			dialog = DialogFactory.createDefaultDialog(this);
			break;

		case DIALOG_TRACK_INFO:
			// The inflated view is kept so that onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			trackInfoView =
					LayoutInflater.from(this).inflate(
							R.layout.audio_track_info, null);

			dialog =
					new AlertDialog.Builder(this)
							.setTitle(R.string.track_info_dialog_title)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok,
									new TrackInfoOkListener2(this))
							.setOnCancelListener(
									new TrackInfoCancelListener2(this))
									.create();
			break;

		// Showing this dialog runs onPrepareDialog, which starts the metadata fetch; cancelling
		// the dialog goes to TrackProgressCancelListener.
		case DIALOG_GETTING_TRACK_INFO_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog
					.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new TrackProgressCancelListener(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareProviderEnabled) {
			MenuItem ciitem = menu.findItem(R.id.share);	
			if (ciitem != null) {
				ShareActionProvider provider = (ShareActionProvider) ciitem.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName(SHARE_HISTORY_FILE_NAME);
					// The share intent is built when the menu is created, so it carries the track
					// that was current at that moment.
					provider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item is kept only for playlists that need it, and a progress request made
		// earlier is replayed now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/** Perform any final cleanup before an activity is destroyed. */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);

		super.onDestroy();

		AudioService service = audioService;
		if (metadataTask != null) {
			// The running metadata task is cancelled so its result is not posted to a destroyed
			// activity.
			metadataTask.cancel(true);
			metadataTask = null;
		}
		
		pendingTrackItem = null;

		// Only the reference is dropped here; onStop has already unbound the service.
		audioService = null;
		if (backgroundImage != null) {
			// The image drawables are released so the destroyed view no longer holds them.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Negative indexes are ignored, and the rest start playback at that playlist index.
		int index = listOffset + position;
		if (index >= 0) {
			playTrackAtIndex(index);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent  intent =
						new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved before expanding, so the rebound list can return to it.
			savePlaybackState();
			expandPlaylist();
			handled = true;
			break;

		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			// handled stays false, so after the mode changes the shuffle items also reach
			// ActivityHelper and the superclass.
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.repeat_mode_off:
			// The repeat items count as handled only when a playlist exists; without one they are
			// passed on with no mode change.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
				// service is non-null here because isPlayingFromPlaylist checked it, and -1 means
				// the service has no current track.
				if (isPlayingFromPlaylist() && service.getPlaylist().getCurrentIndex() != -1) {
					// The selection is the playlist index minus listOffset, which reverses the
					// offset added to list positions.
					getListView().setSelection(service.getPlaylist().getCurrentIndex() - listOffset);
					handled = true;
					break;
				}
			}
			// Any case that does not break above falls through to this toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
			break;

		default:
			handled = false;
			break;
		}
		// Items this switch did not handle go to ActivityHelper first, then to the superclass.
		return handled ? true : ActivityHelper.handleOptionsItemSelected(this, item) || super
				.onOptionsItemSelected(item);
	}

	

	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		
		super.onPause();

		// The scroll position is saved on each pause, so it survives leaving the screen.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// This runs every time a dialog is shown, so the track info rows are refilled from the
		// fields each time.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
		    	if (trackInfoView != null) {
		    		TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
		    		if (tv != null) {
		    			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
		    				tv.setText(trackInfoTitle);
		    			} else {
		    				tv.setText(getString(R.string.track_has_no_title));
		    			}
		    		}

		    		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		    		View artistLine = trackInfoView.findViewById(R.id.artist_line);
		    		tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
		    		// Each section, made of a heading, a divider line and a text, is shown only
		    		// when its text is non-empty. setTrackInfo always empties artist, album and
		    		// year, so those stay hidden unless restored values are non-empty.
		    		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		    			if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
		    			if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
		    			if (tv != null) {
		    				tv.setText(trackInfoArtist);
		    				tv.setVisibility(View.VISIBLE);
		    			}
		    		} else {
		    			if (artistHeading != null) artistHeading.setVisibility(View.GONE);
		    			if (artistLine != null) artistLine.setVisibility(View.GONE);
		    			if (tv != null) tv.setVisibility(View.GONE);
		    		}

		    		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		    		View albumLine = trackInfoView.findViewById(R.id.album_line);
		    		tv = (TextView) trackInfoView.findViewById(R.id.album_text);
		    		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		    			if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
		    			if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
		    			if (tv != null) {
		    				tv.setText(trackInfoAlbum);
		    				tv.setVisibility(View.VISIBLE);
		    			}
		    		} else {
		    			if (albumHeading != null) albumHeading.setVisibility(View.GONE);
		    			if (albumLine != null) albumLine.setVisibility(View.GONE);
		    			if (tv != null) tv.setVisibility(View.GONE);
		    		}

		    		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		    		View yearLine = trackInfoView.findViewById(R.id.year_line);
		    		tv = (TextView) trackInfoView.findViewById(R.id.year_text);
		    		if (trackInfoYear != null && trackInfoYear.length() > 0) {
		    			if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
		    			if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
		    			if (tv != null) {
		    				tv.setText(trackInfoYear);
		    				tv.setVisibility(View.VISIBLE);
		    			}
		    		} else {
		    			if (yearHeading != null) yearHeading.setVisibility(View.GONE);
		    			if (yearLine != null) yearLine.setVisibility(View.GONE);
		    			if (tv != null) tv.setVisibility(View.GONE);
		    		}

		    		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		    		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		    		tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		    		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		    			if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
		    			if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
		    			if (tv != null) {
		    				tv.setText(trackInfoShoutcast);
		    				tv.setVisibility(View.VISIBLE);
		    			}
		    		} else {
		    			if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
		    			if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
		    			if (tv != null) tv.setVisibility(View.GONE);
		    		}

		    		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		    		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		    		tv = (TextView) trackInfoView.findViewById(R.id.description_text);
		    		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		    			if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
		    			if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
		    			if (tv != null) {
		    				tv.setText(trackInfoDescription);
		    				tv.setVisibility(View.VISIBLE);

		    				ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
		    				if (scrollView != null) 
		    				{
		    					// Scrolling is posted so it runs after the dialog has been laid
		    					// out.
		    					scrollView.post(new ScrollToBottomRunnable2(this, scrollView));
		    				}
		    			}
		    		} else {
		    			if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
		    			if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
		    			if (tv != null) tv.setVisibility(View.GONE);
		    		}
		    	}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO_PROGRESS) {
			AudioItem pendingItem = pendingTrackItem;
			if (pendingItem != null) {
				AudioSource source = pendingItem.getType();
				boolean isLive = source.isLiveStream();
				
				if (isLive)
				{
					// When the stream URI equals lastHtml, empty metadata is shown without a
					// fetch; otherwise a background task fetches it.
					if (isNewMetadata(pendingItem.getUri())) {
						pendingTrackItem = pendingItem;
						UrlMetadataCallback66828 callback = new UrlMetadataCallback66828(this, pendingItem);
						MetadataTask2 task = new MetadataTask2(callback);
						metadataTask = task;
						task.execute(pendingItem.getUri());
					} else {
						showTrackInfo(pendingItem, StreamMetadata.empty());
					}
				}
				else
				{
					pendingTrackItem = pendingItem;
					TrackInfoCallback266828 callback =
						new TrackInfoCallback266828(this, pendingItem);
					// An asset path is prefixed with the playlist folder. For example, folder
					// "tracks" and URI "a.mp3" open "tracks/a.mp3".
					if (pendingItem.isAsset()) {
						// The track is a local asset.
						MetadataLoader task = new MetadataLoader(callback);
						metadataTask = task;
						try {
							String path = pendingItem.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							task.execute(getAssets().openFd(path));
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new TrackErrorPoster(this, pendingItem));
							}
						}
					} else {
						AudioFileLoader task = new AudioFileLoader(callback);
						metadataTask = task;
						task.execute(pendingItem.getUri());
					}
				}
			} else {
				// Without a pending item the progress dialog cannot fetch anything, so an
				// unable-to-get-info message is posted instead.
				if (uiHandler != null) {
					uiHandler.post(new UnableToGetInfoRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Ticks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu is shown.
		MenuItem playlistModeItem = menu.findItem(R.id.shuffle_mode);
		if (playlistModeItem != null) {
			SubMenu playlistModeSubmenu = playlistModeItem.getSubMenu();
			if (playlistModeSubmenu != null) {
				ShuffleMode playlistMode = getPlaylistMode();
				int itemId =
						(playlistMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				MenuItem selectedModeItem = playlistModeSubmenu.findItem(itemId);
				if (selectedModeItem != null) {
					selectedModeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
			if (repeatModeSubmenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int itemId;
				switch (repeatMode) {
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

				MenuItem selectedModeItem =
						repeatModeSubmenu.findItem(itemId);
				if (selectedModeItem != null) {
					selectedModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only an expandable playlist is refreshed. An EXPANDED status starts a new expansion, a
		// SAVED status a load with a 24-hour age limit, and any other status does nothing.
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus status = Audio66828_PlaylistManager.getPlaylistStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long timeoutMillis = 86400000L;
				requestPlaylistLoad(timeoutMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The list state is kept here and applied in onResume.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			// The saved list state is applied once and then dropped, so later resumes keep the
			// current scroll.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the activity is being recreated with a retained instance; onPause clears the
		// flag.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		// The pending item is saved only while a fetch is running, and onCreate then restarts the
		// dialog flow.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// The scroll offset is read live only while the dialog is showing; otherwise
					// the stored value is saved as it is.
					trackInfoScrollY = scrollView.getScrollY();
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

		outState.putBoolean("StartProgressWhenActionReady", showProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStart(this);
		ActivityHelper.updateActionBar(getSupportActionBar(), themeId);
		
		// The player type is re-read from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds at most once per start; bindRequested stays set until onStop unbinds.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent =
					new Intent("azmah.music.classic.audio.action.START", null, 
							this, AudioService.class);
			intent.putExtra("azmah.music.classic.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The receivers are registered here and unregistered in onStop, so broadcasts reach this
		// screen only while it is started.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("azmah.music.classic.broadcast.STATE_CHANGED");
			filter.addAction("azmah.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("azmah.music.classic.broadcast.POSITION_CHANGED");
			filter.addAction("azmah.music.classic.broadcast.TRACK_CHANGED");
			filter.addAction("azmah.music.classic.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio66828$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("azmah.music.classic.SetRingtoneService.RINGTONE_SET");
			filter.addAction("azmah.music.classic.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio66828$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter =
					new IntentFilter(
							"azmah.music.classic.Audio66828.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("azmah.music.classic.Audio66828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("azmah.music.classic.Audio66828.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("azmah.music.classic.Audio66828.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("azmah.music.classic.Audio66828.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio66828$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, filter);
		}

		// This can run before the service connects, and then the seek bar is disabled until the
		// service is connected.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio66828_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// The service is unbound after a requested bind too, since bindService was called. Both
		// flags are reset so that onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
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

		// The cached views are dropped, and the setters and updateSeekBar look them up again.
		trackTitleView = null;
		
		seekBar = null;
		
		// Hiding the progress also drops any pending progress request.
		hideRefreshProgress();

		ActivityTracker.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	/**
	 * isNewMetadata compares against this value, which is saved and restored with the instance
	 * state. volatile makes writes visible across threads.
	 */
	volatile String lastHtml;
}
