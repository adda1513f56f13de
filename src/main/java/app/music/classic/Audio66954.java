/*
 * Shows one fixed playlist as a list with transport, shuffle and repeat controls, a seek bar and a
 * track-info dialog, and drives playback through a bound AudioService. The playlist is built from
 * resource arrays in onCreate or, when expandable, loaded or expanded by
 * Audio66954_PlaylistManager, whose broadcasts set the playlist field. onStart binds the service
 * and registers three receivers and onStop undoes both, so updates arrive only while started.
 * Shuffle and repeat modes live in shared preferences and are pushed to the activity's and the
 * service's playlists. Track metadata is fetched in background tasks and posted to the main
 * thread.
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

public class Audio66954 extends SherlockListActivity implements View.OnClickListener {
  static boolean loggingEnabled = true;
  /**
   * -1 means the theme has not been read yet; onCreate fills it from ActivityHelper, and it is
   * used for the action bar and the app title in share text.
   */
  int themeId = -1;
  private static ThemeHelper themeProvider = new ThemeHelper();
  PlaylistLoader listLoader;
  private MenuItem refreshMenuItem;
  private View trackInfoView;
  private boolean playlistExpandable;
  /**
   * Read from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * True from onRetainNonConfigurationInstance until the next onPause resets it.
   */
  private boolean configRetained;
  boolean showingTrackInfo;
  /**
   * When true, the next refreshListAdapter with both a playlist and a service plays track 0 if the
   * service is idle, or active on another playlist, and then clears the flag.
   */
  boolean pendingScroll;
  private TextView trackTitleView;
  /**
   * onStart and playTrack bind only when neither serviceBound nor bindRequested is set. onStop
   * unbinds when either is set and then clears both, so a bind that is still pending is also
   * released.
   */
  boolean serviceBound = false;
  private boolean bindRequested = false;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * The activity's current playlist.  This may be
   * seen as a master copy that other components
   * must synchronize with.
   */
  Playlist playlist;
  /**
   * Holds the list view state between onRestoreInstanceState and onResume, which applies it once
   * and sets it back to null.
   */
  private Parcelable listState;
  /**
   * These flags decide which context menu entries are added and whether the share action provider
   * is set up; all start as true.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareProviderEnabled = true;
  boolean blinkVisible = false;
  
  /**
   * The URI of a live stream is compared against this value in onPrepareDialog: an equal value
   * skips the network fetch. It survives recreation under the "LastBad7Html" key.
   */
  volatile String lastMetadataHtml;
  /**
   * The item whose track info is being fetched. It is set before dialog 3 opens, cleared by
   * publishMetadata and onDestroy, and saved in the instance state so that a recreated activity
   * fetches it again.
   */
  AudioItem pendingItem;
  /**
   * The running metadata fetch. onPrepareDialog sets it, publishMetadata clears it, and onDestroy
   * cancels it.
   */
  MetadataListener loadTask;
  /**
   * The trackInfo fields hold what the info dialog (id 2) shows. onPrepareDialog reads them,
   * onSaveInstanceState saves them, and onCreate restores them.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
	/**
	 * true if the refresh action should be available; false otherwise
	 */
  private boolean refreshNeeded;
  /**
   * One toast is created and reused, so a new status message replaces the text of the one on
   * screen instead of queueing behind it.
   */
  private Toast statusToast = null;
  /**
   * Cancelled and cleared in onStop.
   */
  MetadataListener backgroundTask;
  /**
   * The last text passed to setTrackTitle. It is kept even when the title view is missing,
   * compared with the no-track string by the receivers, and saved across recreation.
   */
  String statusText;
  private Audio66954$PlaylistManagerReceiver playlistReceiver;
  /**
   * Whether to use the progress indicator in place of the refresh
   * action item once that item is available.
   */
  private boolean progressVisible;
  /**
   * Looked up again by updateSeekBar on every call and set to null in onStop, so other code must
   * check for null before using it.
   */
  SeekBar seekBar;
  TextView timeCurrentView;
  private TextView timeTotalView;
  /**
   * Added to adapter positions to get playlist indices in the click, context-menu and go-to-track
   * handlers, and subtracted when scrolling to a playlist index.
   */
  private int listOffset;
  boolean cacheBound;
  /**
   * When this is null, the delete and download actions fall back to intents sent to
   * AudioCacheService; cancelling a download has no fallback.
   */
  AudioCacheService cacheService;
  private Audio66954$SetRingtoneReceiver ringtoneReceiver;
  AudioService audioService;
  private Audio66954$AudioServiceReceiver audioReceiver;
	/**
	 * Created with a reference to this activity; bindService calls use it, and onStop passes it to
	 * unbindService.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnection4(this);
	
	private ServiceConnection cacheConnection = new CacheServiceConnection2(this);
	/**
	 * The screen's rotation as read in onCreate.
	 */
  private int displayRotation = -1;
  /**
   * Its drawables are released and the field set to null in onDestroy.
   */
  private ImageView backgroundImageView;
  
  /**
   * Returns text with information about the listed song
   * <ul>
   * <li>Listening to " &lt;track title and details&gt; "</li>
   * </ul>
   * @param item the selected playlist item; this may be podcast or streaming
   * @return
   */
  private String buildNowPlayingText(AudioItem item) {
  	// Builds "title (artist, album, year)", leaving out empty parts and the parentheses when all
  	// three are empty. For example, title "Aria", no artist, album "Suites" and year "1720" give
  	// "Aria (Suites, 1720)". A remote item also gets " " plus its URI. With no title the URI is
  	// used alone. Only non-empty text is formatted; a null item or an empty result yields "".
  	String npText = "";
    if (item != null) {
    	String s = item.getTitle();
    	if (s != null && s.length() > 0) {
    		String artist = item.getArtist();
    		String album  = item.getAlbum();
        String year   = item.getYear();
    		boolean validArtist = artist != null && artist.length() > 0;
    		boolean validAlbum  = album  != null && album.length() > 0;
        boolean validYear   = year   != null && year.length() > 0;
    		npText = s;
        if (validArtist || validAlbum || validYear) {
      		npText += " (";
        	if (validArtist) {
        		npText += artist;
        		if (validAlbum) npText += ", " + album;
            if (validYear)  npText += ", " + year;
        	} else if (validAlbum) {
        		npText += album;
            if (validYear)  npText += ", " + year;
        	} else if (validYear) {
            npText += year;
          }
    		  npText += ")";
    		}
    		if (item.hasShareableUri()) {
        	if (npText.length() > 0) npText += " ";
    			npText += item.getUri();
    		}
    	} else {
    		s = item.getUri();
    		if (s != null && s.length() > 0) {
    			npText = item.getUri();
    		}
    	}
    }
    return npText.length() > 0 ? getString(R.string.listening_to, npText) : "";
  }
  
  /**
   * This method builds and starts an intent to set the
   * currently selected track as the device's ringtone, notification sound,
   * or alarm sound.
   * @param position the position of the item in the list
   * @param type the ringtone type; one of the constants defined in {@link RingtoneManager}
   */
  private void setAsRingtone(int position, int type) {
    // Checks are made in order: mounted external storage, a playlist, a valid position, a non-live
    // item, then a phone for the ringtone type. Only when all pass is SetRingtoneService started
    // with the item, its folder and the type, and the outcome comes back as a broadcast to
    // SetRingtoneReceiver.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          if (item.getType().isLiveStream()) {
            // getRingtoneTypeName throws IllegalArgumentException for any type other than the
            // three RingtoneManager constants it handles.
            String t = this.getRingtoneTypeName(type);
            Toast toast = Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, t), Toast.LENGTH_LONG);
            toast.show();
          } else if (!hasNoGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            // No ringtone on devices without telephony
            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
            toast.show();
          } else {
            Intent i = new Intent(this, SetRingtoneService.class);
            i.putExtra("azmah.music.classic.SetRingtoneService.AUDIO_ITEM", item);
            i.putExtra("azmah.music.classic.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
            i.putExtra("azmah.music.classic.SetRingtoneService.RINGTONE_TYPE", type);
            this.startService(i);
          }
        } else {
          Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
          toast.show();
        }
      } else {
        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
        toast.show();
      }
    } else {
      String t = this.getRingtoneTypeName(type);
      Toast toast = Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, t), Toast.LENGTH_LONG);
      toast.show();
    }
  }
  
  /**
   * Restores the playlist from disk.
   * @param maxAge the maximum age of the saved playlist in milliseconds
   */
  private void loadPlaylist(long maxAge) {
    // The manager reads the JSON file and answers with PLAYLIST_LOADED, or with
    // PLAYLIST_NOT_LOADED when no usable file exists; PlaylistManagerReceiver handles both.
    Intent intent = new Intent("azmah.music.classic.Audio66954.PlaylistManager.action.LOAD", null, this, Audio66954_PlaylistManager.class);
    intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", "Audio66954_playlist.json");
    intent.putExtra("azmah.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    this.startService(intent);
  }
  
  /**
   * Loads the list items
   * @param listView (optional)
   */
  void refreshListAdapter(ListView listView) {
  	// A null list view makes the call do nothing: no adapter change, no restored position and no
  	// pending playback.
  	if (listView != null) {
      // Create list adapter
      if (this.getListAdapter() == null) {
      	// The first call creates the adapter; later calls only swap in the current playlist, so
      	// the list keeps its adapter across reloads.
      	this.setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio66954));
      } else {
    	  PlaylistAdapter adapter = (PlaylistAdapter) this.getListAdapter();
      	if (adapter != null) adapter.setPlaylist(playlist);
      }
      // The position restored here is the one saveListPosition wrote to this activity's private
      // preferences, with 0 and 0 (top of the list) as defaults.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int listIndex = prefs.getInt("listIndex", 0);
        int listTop   = prefs.getInt("listTop",   0);
        // restores the index and top position
        this.getListView().setSelectionFromTop(listIndex, listTop);
      }
      if ( pendingScroll && playlist != null && audioService != null ) {
      	boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      	// Track 0 starts when the service is idle, or when it is active on a different playlist.
      	// For example, while another playlist plays, the pending playback switches it to this
      	// playlist's first track, but a busy service on this playlist is left alone.
      	if (audioService.isIdle() || ( audioService.isActive() && ( ! playingThisPlaylist ) ) ) {
      	  playTrack(0);
      	}
      	pendingScroll = false;
      }
  	}
  }
  
  /**
   * A Handler created with no arguments uses the looper of the thread that constructs the
   * activity, the main thread, so runnables posted from background tasks update views safely.
   */
  private final Handler mainHandler = new Handler();
  /**
   * Clears the pending track information request and posts the
   * metadata to the main UI thread.
   * @param item the item the metadata belongs to
   * @param metadata the metadata
   */
  void publishMetadata(AudioItem item, StreamMetadata metadata) {
    // Both fields are cleared before posting, so a new info request can start even before the
    // runnable has shown the result.
    loadTask = null;
    pendingItem = null;
    if (mainHandler == null) return;
    mainHandler.post(new MetadataRunnable66954(this, item, metadata));
  }

	void updateShuffleIcon(ShuffleMode mode) {
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
	  if (shuffleView != null) {
      // Any mode other than SHUFFLE, including the default case, shows the "shuffle off" icon.
      switch(mode) {
		  case SEQUENTIAL:
		  	shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
		  	break;
		  case SHUFFLE:
		  	shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
		  	break;
		  default:
		  	shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
		  	break;
      }
    }
	}
	
  /**
	 * Sets the shuffle mode for the current playlist.
   * @param mode the {@link ShuffleMode} to use; one of {@link ShuffleMode#SEQUENTIAL} (default) and {@link ShuffleMode#SHUFFLE}
   * @param announcement the string to announce, or null to announce nothing
   */
	private void setShuffleMode(ShuffleMode mode, String announcement) {
    // The activity's playlist is reordered at once when shuffle is turned on; turning it off only
    // records the mode.
    if (playlist != null) {
    	playlist.setShuffleMode(mode);
      if (mode == ShuffleMode.SHUFFLE) playlist.shuffle();
    }
    Playlist servicePlaylist = null;
    if (audioService != null) servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
    	servicePlaylist.setShuffleMode(mode);
      // The service's playlist is shuffled only when its order differs from the activity's, or
      // when the activity has no playlist, so a list that already has the activity's order is not
      // reshuffled.
      if (mode == ShuffleMode.SHUFFLE && (playlist != null ? ! servicePlaylist.hasSameOrder(playlist) : true) ) servicePlaylist.shuffle();
    }
    updateShuffleIcon(mode);
		// The mode goes to the shared "azmah.music.classic.AudioActivity" preferences under
		// PLAYLIST_MODE, where getShuffleMode reads it first, so the choice outlives the playlist
		// objects.
		SharedPreferences prefs = getSharedPreferences("azmah.music.classic.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (announcement != null && announcement.length() > 0) showToast(announcement);
	}

	void updateRepeatIcon(RepeatMode mode) {
	  ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
	    switch(mode) {
		  case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
    	}
		}
	}
	
  /**
	 * Sets the repeat mode for the current playlist.
	 * @param mode enum value from {@link RepeatMode}
	 * @param announcement the string to announce, or null to announce nothing
   */
	private void setRepeatMode(RepeatMode mode, String announcement) {
    // The service is told first, then the activity's playlist. Both get the same mode so that
    // either one can drive the next track.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) playlist.setRepeatMode(mode);
    updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences("azmah.music.classic.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (announcement != null && announcement.length() > 0) showToast(announcement);
	}

	void updatePlayPauseButtons(boolean audioServicePlaying) {
		// Pause shows only when the service is playing and its playlist is this activity's.
		// Otherwise play shows, so exactly one of the two buttons is visible whenever both exist.
		boolean playing = audioServicePlaying && this.isPlayingThisPlaylist();
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
    	if (playing) {
    		playButton.setVisibility(View.GONE);
    	} else {
    		playButton.setVisibility(View.VISIBLE);
    	}
    }
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
    	if (playing) {
    		pauseButton.setVisibility(View.VISIBLE);
    	} else {
    		pauseButton.setVisibility(View.GONE);
    	}
    }
	}
	
	/**
	 * Returns true if the submitted html is non-null and different from the last bad html; returns false otherwise
	 * @param html
	 * @return
	 */
	boolean hasNewMetadataHtml(String html) {
		// onPrepareDialog calls this with a live stream's URI, so an equal lastMetadataHtml makes
		// it return false.
		return html != null && ! html.equals(lastMetadataHtml);
	}
	
	/**
	 * Fills the track information fields from a stream's metadata, or from the item alone
	 * when no metadata is available.
	 */
	static void setStreamTrackInfo(Audio66954 activity, AudioItem item, StreamMetadata metadata) {
	  // empty() is compared by reference, so only that shared instance or null counts as having no
	  // metadata.
	  if (metadata != null && metadata != StreamMetadata.empty()) {
	    String lineSeparator = System.getProperty("line.separator");
	    // A stream song title is placed after a blank line: a title "Radio One" with song "Aria"
	    // gives "Radio One", two line separators, then "Aria".
	    if (metadata.getSongTitle().length() > 0) {
	      activity.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
	    } else {
	      activity.trackInfoTitle = item.getTitle();
	    }
	    // The listener and bitrate figures come from the metadata's numbers and are formatted
	    // through string resources, one line each.
	    activity.trackInfoShoutcast = new StringBuilder()
	      .append(metadata.getStreamStatus() != 0 ? activity.getString(R.string.metadata_status_online)
	        : activity.getString(R.string.metadata_status_offline)).append(lineSeparator)
	      .append(activity.getString(R.string.metadata_current_listeners,
	        Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(lineSeparator)
	      .append(activity.getString(R.string.metadata_peak_listeners,
	        Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
	      .append(activity.getString(R.string.metadata_max_listeners,
	        Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
	      .append(activity.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
	      .toString();
	  } else {
	    activity.trackInfoTitle = item.getTitle();
	    activity.trackInfoShoutcast = "";
	  }
	  // Streams give no artist, album or year here, so those sections of the dialog are hidden.
	  // Only the description comes from the item.
	  activity.trackInfoArtist = "";
	  activity.trackInfoAlbum = "";
	  activity.trackInfoYear = "";
	  activity.trackInfoDescription = item.getDescription();
	}
	
	/**
	 * Returns true if the cache service holds a file for the given uri.
	 */
	static boolean isCached(Audio66954 activity, String uri) {
	  // True only when the cache service is bound, the URI is non-empty, and the path that the
	  // service maps it to exists on disk.
	  return activity.cacheService != null && uri != null && uri.length() > 0
	    && new File(activity.cacheService.getItemPath(uri)).exists();
	}
	
	/**
	 * Starts playing a track and updates UI
	 * @param position the position of the track in the master list
	 */
	void playTrack(int position) {
    // The same position serves as the playlist index and as the adapter position, so both must
    // refer to the same row.
    if (playlist != null) playlist.setCurrentIndex(position);
    AudioItem item = (AudioItem)this.getListAdapter().getItem(position);
    if (item != null && audioService != null) {
      // The service always gets this activity's playlist before the play intent is sent, so
      // TRACK_INDEX is read against this list.
      audioService.setPlaylist(playlist);
      audioService.refreshPlaylist();
      audioService.setResumePending(false);
      Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      i.putExtra("azmah.music.classic.extra.TRACK_INDEX", position);
      startService(i);
      // Clearing the cached title view makes updateSeekBar look it up again and set the
      // now-playing title.
      trackTitleView = null;
      // When not yet bound, the play intent itself is used to bind. Otherwise the seek bar is
      // refreshed at once from the service.
      if (! serviceBound) {
      	bindRequested = true;
      	this.bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
	}

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
    	// The toast is made once with empty text and then only has its text replaced on each call.
    	if (statusToast == null) statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    	if (statusToast != null) {
    	  statusToast.setText(message);
        statusToast.show();
    	}
    }
  }
  
  private String getRingtoneTypeName(int type) {
  	String t = null;
  	switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
    	t = this.getString(R.string.ringtone);
    	break;
    case RingtoneManager.TYPE_NOTIFICATION:
    	t = this.getString(R.string.notification_sound);
    	break;
    case RingtoneManager.TYPE_ALARM:
    	t = this.getString(R.string.alarm_sound);
    	break;
    default:
  		// Unknown types throw instead of returning null, so callers must pass one of the three
  		// RingtoneManager constants.
  		throw new IllegalArgumentException("Invalid type: " + type);
    }
    return t;
  }
  
  private void setTotalTime(String time) {
    // Both time setters look up their view on first use and leave it cached; a missing view makes
    // the call do nothing.
    if (timeTotalView == null) timeTotalView = (TextView) findViewById(R.id.time_total);
    if (timeTotalView != null) timeTotalView.setText(time);
  }
  
  final void setCurrentTime(String time) {
    if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null) timeCurrentView.setText(time);
  }
  
  final void expandPlaylist() {
  	// The playlist built here has an id and modes but no tracks. It becomes the manager's current
  	// playlist, and the intent carries the resource array ids so the manager can fill it. The
  	// result arrives as PLAYLIST_EXPANDED and is saved afterwards because of SAVE_AFTER_EXPANDING.
  	Intent intent = new Intent("azmah.music.classic.Audio66954.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio66954_PlaylistManager.class);
    Playlist p = new PlaylistBuilder(this)
      .setId("Audio66954/playlist_483263_499528_66954")
      .setExpandMode(ExpandMode.AUTOMATIC)
    	.setShuffleMode(getShuffleMode())
    	.setRepeatMode(getRepeatMode())
    	.setOwnerClassName(this.getClass().getName())
      .build();
    if (p != null) {
    	Audio66954_PlaylistManager.setCurrentPlaylist(p);
      intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio66954_track_files);
      intent.putExtra("azmah.music.classic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio66954_track_titles);
    	intent.putExtra("azmah.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio66954_track_descriptions);
    	intent.putExtra("azmah.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio66954_track_types);
  	  intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", "Audio66954_playlist.json");
      intent.putExtra("azmah.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.showRefreshProgress();
    } else {
      Toast toast = Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG);
      toast.show();
      this.refreshListAdapter(this.getListView());
   }
  }
  
  final void setTrackTitle(String title) {
  	this.statusText = title;
    if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) trackTitleView.setText(title);
  }
  
  /**
   * Returns the current repeat mode, accounting for the mechanism used to maintain it.
   * @return
   */
  final RepeatMode getRepeatMode() {
  	// The saved preference wins over the playlist and the service. valueOf never returns null, so
  	// the fallbacks run only when getSharedPreferences returns null, and a stored name that is not
  	// a constant throws IllegalArgumentException.
  	RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("azmah.music.classic.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
		  mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
  
  final ShuffleMode getShuffleMode() {
    ShuffleMode mode = null;
    SharedPreferences prefs = this.getSharedPreferences("azmah.music.classic.AudioActivity", MODE_PRIVATE);
    // getShuffleMode follows the same rules as getRepeatMode, using the PLAYLIST_MODE key and
    // SEQUENTIAL as the default.
    if (prefs != null) mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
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

  private void saveListPosition() {
    // The first visible row and the pixel offset of its top edge are saved. If row 12 is scrolled
    // 30 px up, the values are 12 and -30, which refreshListAdapter hands back to
    // setSelectionFromTop.
    int listIndex = this.getListView().getFirstVisiblePosition();
    View root = this.getListView().getChildAt(0);
    int listTop = ( root == null ) ? 0 : root.getTop();
    SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putInt("listIndex", listIndex);
        prefsEditor.putInt("listTop",   listTop  );
        if (playlist != null) {
          // The player state and current index are saved with the scroll position.
          prefsEditor.putString("playerState", playlist.getPlayerState().name());
          prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        prefsEditor.commit();
      }
    }
  }
  
  final boolean isPlayingThisPlaylist() {
  	// Compares the activity's playlist with the service's using isSamePlaylist, so two distinct
  	// objects for the same list still count as a match.
  	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }
  
  /**
   * Returns true unless the device reports that it has no phone.
   */
  private boolean hasNoGsmPhone() {
    TelephonyManager telemanager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager also counts as having a phone, so the ringtone entry is offered
    // in that case.
    return telemanager == null || telemanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  
  /**
   * Builds a share intent for the current track.
   */
  private Intent buildShareIntent() {
    String npText = "";
    // The text comes from the prepared service first: its now-playing text (unless it is the
    // no-track string), plus the current item's URI when shareable. Failing that, it comes from
    // the playlist's current item, and last from the app title.
    if (audioService != null && audioService.isPrepared()) {
      String trackTitle = audioService.getNowPlayingText();
      if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)) ) {
        npText = this.getString(R.string.listening_to, trackTitle);
      }
      AudioItem item = audioService.getCurrentItem();
      if (item != null && item.hasShareableUri()) {
        if (npText.length() > 0) npText += " ";
        npText += item.getUri();
      }
    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
      npText = buildNowPlayingText(playlist.getCurrentItem());
    }
    if (npText.length() == 0) {
      npText = this.getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeId));
    }
    
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, npText);
    return intent;
  }

  private void showRefreshProgress() {
    // Before the options menu exists, progressVisible records the request so onCreateOptionsMenu
    // can show the spinner once the refresh item is there.
    if (refreshMenuItem != null) {
    	refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
    	this.progressVisible = false;
    } else {
    	this.progressVisible = true;
    }
  }
  
  /**
   * The flag is cleared even without a menu item, so a later onCreateOptionsMenu will not restart
   * the spinner.
   */
  final void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    this.progressVisible = false;
  }
  
  final void updateSeekBar() {
    // The view is looked up on every call because onStop sets the field to null.
    seekBar = (SeekBar) this.findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The seek bar is disabled unless the service is playing this activity's playlist, so a drag
      // cannot seek another playlist's track.
      if (audioService == null || ( ! this.isPlayingThisPlaylist() ) ) {
        seekBar.setEnabled(false);
    	} else {
    		seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          // Update the seek bar
          seekBar.setMax( audioService.getDuration() );
          // check track title
          if (trackTitleView == null) {
            this.setTrackTitle( audioService.getNowPlayingText() );
          }
          // update seek bar position
          int sPos = audioService.getCurrentPosition();
          // -1 from the service means no position is known, and it is shown as 0 and "0:00" rather
          // than passed to the formatter.
          if (sPos != -1) {
            seekBar.setProgress( sPos );
            this.setCurrentTime( TimeFormatter.format( sPos ) );
          } else {
            seekBar.setProgress( 0 );
            this.setCurrentTime("0:00");
          }
          // update total duration
          int tPos = audioService.getDuration();
          if (tPos != -1) {
            this.setTotalTime( TimeFormatter.format( tPos ) );
          } else {
            this.setTotalTime("0:00");
          }
          // set timer
          if ( audioService.isPlaying() ) {
          	// progressRunnable is scheduled one tick (1000 ms) later only while playing, so a
          	// paused track does not keep the timer going from here.
          	seekBar.postDelayed(progressRunnable, TICK_DELAY);
          }
        } else {
          seekBar.setProgress(0);
        }
        // add listener
        seekBar.setOnSeekBarChangeListener( new SeekBarListener66954(this) );
        this.updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }
  
  /**
   * Milliseconds between progress updates of the seek bar and time display.
   */
  private static final int TICK_DELAY = 1000;
  
  /**
   * Started when playback pauses, to blink the current time, and stopped on play, prepare and
   * stop.
   */
  ProgressIndicator timeBlinker = new ProgressIndicator(new TickerCallback66954(this));
  /**
   * The task that handles progress display.
   */
  Runnable progressRunnable = new ProgressRunnable(this);
  /**
   * The playlist is made the manager's current one before the service starts, because the manager
   * saves its current playlist under the given file name.
   */
  final void savePlaylistFile() {
    Intent intent = new Intent("azmah.music.classic.Audio66954.PlaylistManager.action.SAVE", null, this, Audio66954_PlaylistManager.class);
    intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", "Audio66954_playlist.json");
    Audio66954_PlaylistManager.setCurrentPlaylist(playlist);
    this.startService(intent);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed() {
    // ActivityTracker is told before the superclass, which may finish the activity.
    ActivityTracker.onBackPressed(this);
    super.onBackPressed();
  }
  
  /** Called when the user clicks a button */
	@Override
	public void onClick(View view) {
  	if (view != null) {
    	int id = view.getId();
  		if (id == R.id.play) {
  	    if (audioService != null) {
  	    	audioService.setPlaylist(playlist);
  	      audioService.refreshPlaylist();
  	      Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
  	      // Play resumes the playlist's current index, or 0 without a playlist. For example, after
  	      // next was pressed twice from track 0 while stopped, play starts track 2.
  	      int selectedItem = (playlist != null) ? playlist.getCurrentIndex() : 0;
  	      i.putExtra("azmah.music.classic.extra.TRACK_INDEX", selectedItem);
  	      i.putExtra("azmah.music.classic.extra.PLAYER_TYPE", 0);
  	      startService(i);
  	    }
    	} else if (id == R.id.pause) {
		    if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
		    }
  		} else if (id == R.id.stop) {
        if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    	} else if (id == R.id.prev) {
      	// Previous and next go to the service only while it plays this playlist. Otherwise they
      	// move the activity's own current index and redraw, and without a playlist they show an
      	// error toast.
      	if (this.isPlayingThisPlaylist()) {
      		Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
      		startService(intent);
      	} else if (playlist != null) {
		    	playlist.previous();
          BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
      	} else {
      		Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
      		toast.show();
      	}
    	} else if (id == R.id.next) {
      	if (this.isPlayingThisPlaylist()) {
      		Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
      		startService(intent);
      	} else if (playlist != null) {
		    	playlist.next(AdvanceReason.MANUAL);
          BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
      	} else {
      		Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
      		toast.show();
      	}
    	} else if (id == R.id.indicator_shuffle_box) {
      	ShuffleMode shuffleMode = this.getShuffleMode();
      	// The shuffle box toggles between the two modes based on the saved preference and
      	// announces the new state.
      	if (shuffleMode == ShuffleMode.SEQUENTIAL) {
      		setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
      	} else {
      		setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
      	}
    	} else if (id == R.id.indicator_repeat_box) {
      	RepeatMode repeatMode = this.getRepeatMode();
	  		// The repeat box cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
	  		// announcing each step.
	  		switch (repeatMode) {
    		case OFF:
    			setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
	    		break;
    		case ONE_TRACK:
    			setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
    			break;
    		case ALL_TRACKS:
	    		setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
	    		break;
	    	default:
	    		break;
	    	}
    	}
		}
	}

  /**
   * Returns true when the item was handled; otherwise returns the superclass result
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    boolean r = false;
    int id = item.getItemId();
    // onCreateContextMenu stores the adapter position as the item id and the action as the group
    // id. An id of -1 goes to the superclass.
    if (id != -1) {
    	r = true;
    	// Adding listOffset turns the adapter position into a playlist index. With an offset of 0,
    	// row 4 maps to track 4.
    	int position = listOffset + id;
      switch (item.getGroupId()) {
      case 1:
      	if (ringtoneEnabled) setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
      	if (notificationEnabled) setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
      	if (alarmEnabled) setAsRingtone(position, RingtoneManager.TYPE_ALARM);
        break;
      case 4:
      	if (shareEnabled) {
      		Intent shareIntent = null;
	      	if (playlist != null) {
	          AudioItem poppedItem = playlist.getItem(position);
  	        if (poppedItem != null) {
	        	  String npText = this.buildNowPlayingText(poppedItem);
  	          if (npText.length() == 0) {
  	            npText = this.getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeId));
  	          }
  	        	// Create an intent to start share activity
      	    	shareIntent = new Intent(Intent.ACTION_SEND);
      	    	shareIntent.setType("text/plain");
    	        shareIntent.putExtra(Intent.EXTRA_TEXT, npText);
	  	    } else {
  	        Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
  	        toast.show();
	  	    }
	  		} else {
          Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
          toast.show();
	  		}
	  		if (shareIntent != null) {
			    startActivity(shareIntent);
	  		}
      	}
        break;
      case 6:
      	if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null) {
          	selectedItem.getType().isLiveStream();
          	// pendingItem has to be set before showDialog(3), because onPrepareDialog reads it to
          	// choose and start the metadata fetch.
          	pendingItem = selectedItem;
            this.showDialog(3);
          }
        }
        break;
      case 14:
      	this.playTrack(position);
      	break;
      case 15:
      	this.playTrack(position);
      	break;
      case 16:
      	// Pause
      	if (audioService != null) {
      		// Pause and stop act only when the row is the current track of the playlist the
      		// service is playing; other rows do nothing.
      		if ( this.isPlayingThisPlaylist() && ( ( playlist.isCurrentIndex(position) ) ) ) {
      			audioService.refreshPlaylist();
      			audioService.setResumePending(false);
      			this.startService( new Intent(audioService.getPauseAction(), null, this, audioService.getClass()) );
      		}
      	}
      	break;
      case 17:
      	// Stop current song
      	if (audioService != null) {
      		if ( this.isPlayingThisPlaylist() && ( ( playlist.isCurrentIndex(position) ) ) ) {
      			audioService.refreshPlaylist();
      			audioService.setResumePending(false);
      			this.startService( new Intent(audioService.getStopAction(), null, this, audioService.getClass()) );
      		}
      	}
      	break;
      case 18:
      	// Reset the track's saved position
      	if (audioService != null && playlist != null) {
      		// When the row is the current track, playback also seeks to 0 before its saved
      		// position is reset. The list is redrawn only if a reset was issued.
      		boolean canceledPlaylist = false;
      		if ( this.isPlayingThisPlaylist() && ( ( playlist.isCurrentIndex(position) ) ) ) {
      			audioService.refreshPlaylist();
      			audioService.setResumePending(false);
      			audioService.seekTo(0);
      			if (cacheService != null) cacheService.setItemValue(playlist.getItemUri(position), 0);
      			canceledPlaylist = true;
    		  } else if (cacheService != null) {
      			cacheService.setItemValue(playlist.getItemUri(position), 0);
      			canceledPlaylist = true;
      		}
      		if (canceledPlaylist) {
            BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
      		}
      	}
      	break;
      case 19:
      	// Delete cached file
      	if (playlist != null) {
          AudioItem i = playlist.getItem(position);
          if (i != null) {
          	// A bound cache service deletes directly; otherwise a DELETE intent with the item's
          	// URI is sent to AudioCacheService.
          	if (cacheService != null) {
          		cacheService.deleteItem( i.getUri() );
          	} else {
          		Intent intent = new Intent("azmah.music.classic.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
          		intent.putExtra("azmah.music.classic.extra.FROM_URI", i.getUri());
          		this.startService(intent);
          	}
          }
        }
        break;
      case 11:
      	// Download and play
      	if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(position);
          // Only downloadable items that are not live streams can be downloaded; others are
          // ignored without a message.
          if (selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.getType().isLiveStream()) {
          	if (cacheService != null) {
          		// The third argument matches the AUTOPLAY extra of the intent fallback: true here,
          		// false for the plain download.
          		cacheService.downloadFile(selectedItem.getUri(), false, true);
          	} else {
          		Intent intent = new Intent("azmah.music.classic.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
          		intent.putExtra("azmah.music.classic.extra.FROM_URI", selectedItem.getUri());
            	intent.putExtra("azmah.music.classic.extra.AUTOPLAY", true);
          		this.startService(intent);
          	}
          }
        }
      	break;
      case 12:
      	// Download track
      	if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.getType().isLiveStream()) {
          	if (cacheService != null) {
            	cacheService.downloadFile(selectedItem.getUri(), false, false);
          	} else {
          		Intent intent = new Intent("azmah.music.classic.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
          		intent.putExtra("azmah.music.classic.extra.FROM_URI", selectedItem.getUri());
          		intent.putExtra("azmah.music.classic.extra.AUTOPLAY", false);
          		this.startService(intent);
          	}
          }
        }
       break;
      case 13:
      	// Cancelling a download needs the bound cache service; there is no intent fallback.
      	if (playlist != null && cacheService != null) {
          AudioItem i = playlist.getItem(position);
          if (i != null) {
            cacheService.cancelDownload( i.getUri() );
          }
        }
      	break;
			default:
				r = super.onContextItemSelected(item);
      }
    } else {
    	r = super.onContextItemSelected(item);
    }
    return r;
  }
  
	@Override
 public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The layout is set first because every findViewById below depends on it.
    setContentView(R.layout.audio_list);
    
    // Inflate music controls
    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated controls get no id of their own.
      viewStub.setInflatedId(-1);
      View child = viewStub.inflate();
      if (child == null) {
      	viewStub.setVisibility(View.GONE);
      } else {
        TextView trackTitleView = (TextView) child.findViewById(R.id.track_title);
        if (trackTitleView != null) {
          try {
            // A color that fails to parse leaves the layout's text color in place.
            trackTitleView.setTextColor(Color.parseColor("#bebebe"));
          } catch (IllegalArgumentException e) {
            // Ignored
          }
        }
      }
    }
    
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton b; b = (ImageButton) findViewById(R.id.prev);
    if (b != null) b.setOnClickListener(this);

    b = (ImageButton) findViewById(R.id.next);
    if (b != null) b.setOnClickListener(this);
    
    View v = null; v = findViewById(R.id.indicator_shuffle_box);
    if (v != null) { 
      v.setOnClickListener(this);
    }
    v = findViewById(R.id.indicator_repeat_box);
    if (v != null) v.setOnClickListener(this);
    
    // The theme id is read once and kept for the action bar and the share text.
    if (themeId == -1) themeId = ActivityHelper.getThemeId(this);
    
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      ActivityHelper.setupActionBar(actionBar, false, themeProvider.getThemeResource(this, "classic"));
      ActivityHelper.applyTheme(this, actionBar, themeId);
    }
    
    ListView listView = this.getListView();
    
    // Long presses on list rows open the menu built by onCreateContextMenu.
    this.registerForContextMenu(listView);
    
    backgroundImageView = (ImageView) findViewById(R.id.background_image);
    if (backgroundImageView != null) ImageLoader.loadImage(backgroundImageView, this.getResources(), R.drawable.audio66954_background_image);
    
    boolean startInfoTask = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
      String restoredMessage = "got mLastBad7Html: " + lastMetadataHtml;
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // An info dialog that was open or a fetch that was pending means the track info must be
      // restored, which also makes the playlist load below use a maximum age of 0.
      startInfoTask = showingTrackInfo || pendingItem != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The restored title is written back to the view so the screen matches what was shown before
      // recreation.
      if (statusText != null) this.setTrackTitle(statusText);
      progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    
    this.pendingScroll = false;

    // With the manager idle, a playlist that cannot be expanded is built at once from the resource
    // arrays. An expandable one is loaded from the saved file, and its arrival comes later by
    // broadcast.
    if ( ! Audio66954_PlaylistManager.isLoadingOrExpanding(this) ) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio66954_track_types, R.array.Audio66954_track_files);
      if (! playlistExpandable) {
        playlist = new PlaylistBuilder(this)
          .setId("Audio66954/playlist_483263_499528_66954")
          .addTracks(this, R.array.Audio66954_track_files, R.array.Audio66954_track_titles, R.array.Audio66954_track_descriptions, R.array.Audio66954_track_types)
          .setExpandMode(ExpandMode.AUTOMATIC)
        	.setShuffleMode(this.getShuffleMode())
        	.setRepeatMode(this.getRepeatMode())
        	.setOwnerClassName(this.getClass().getName())
          .build();
        this.refreshListAdapter(listView);
      } else {
        // Load the saved playlist; a day old at most unless track info is being restored
        refreshNeeded = true;
        loadPlaylist(!showingTrackInfo && ! startInfoTask ? 1000 * 60 * 60 * 24 : 0);
      }
    } else {
    	// While the manager is busy, its broadcast will bring the playlist. On a fresh start the
    	// expandable flags are computed here; after recreation they come from the bundle.
    	if (savedInstanceState == null) {
        this.refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio66954_track_types, R.array.Audio66954_track_files);
    	}
      // A running expansion gets its spinner back after recreation.
      if ( Audio66954_PlaylistManager.isExpanding(this) ) this.showRefreshProgress();
    }
    
    // The volume keys control the music stream while this activity is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
    
    WindowHelper.configureWindow(this);
    
    Display display = ( (WindowManager) this.getSystemService(WINDOW_SERVICE) ).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
  }

	@Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    // The header and items are added only for a valid playlist index. The items carry the adapter
    // position, not the index, because onContextItemSelected adds listOffset itself.
    int position = info.position + listOffset;
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem selectedItem = playlist.getItem(position);
      if (selectedItem != null) {
        menu.setHeaderTitle(selectedItem.getTitle());
        menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
  	  }
      // The ringtone entry needs hasNoGsmPhone to be true, which it is when the device reports a
      // phone type.
      if (ringtoneEnabled && hasNoGsmPhone())
        menu.add(1,            info.position, 0, R.string.audio_context_menu_ringtone         );
      if                   (notificationEnabled) menu.add(2,   info.position, 0, R.string.audio_context_menu_notification_sound);
      if                   (alarmEnabled       ) menu.add(3,                info.position, 0, R.string.audio_context_menu_alarm_sound       );
      if                   (shareEnabled       ) menu.add(4,                info.position, 0, R.string.audio_context_menu_share              );
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch(id) {
    // Dialog ids: 0 is the default dialog, 2 shows track info, 3 is the progress dialog shown
    // while info is fetched.
    case 0:
      dialog = DialogFactory.createDefaultDialog(this);
    	break;
    case 2:
      LayoutInflater inflater = LayoutInflater.from(this);
      // The inflated view is kept in a field so onPrepareDialog can fill it and
      // onSaveInstanceState can read its scroll position.
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
    	dialog = new AlertDialog.Builder(this)
      .setTitle(R.string.track_info_dialog_title)
      .setView(trackInfoView)
      .setPositiveButton(android.R.string.ok,
      new DialogOkListener2(this))
      .setOnCancelListener(new DialogCancelListener2(this))
      .create();
    	break;
    case 3:
    	ProgressDialog progress = new ProgressDialog(this);
      dialog = progress;
      progress.setMessage( this.getString(R.string.getting_track_info) );
      progress.setIndeterminate(true);
    	progress.setOnCancelListener( new ProgressCancelListener3(this));
    	break;
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }
  
	@Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share intent is built once, when the menu is created, so its text reflects the track at
    // that moment.
    if (shareProviderEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        ShareActionProvider mShareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
        if (mShareActionProvider != null) {
          mShareActionProvider.setShareHistoryFileName("share_history.xml");
          
          // Set the share intent
          mShareActionProvider.setShareIntent(buildShareIntent());
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    
    inflater.inflate(R.menu.default_options_menu, menu);
    
    // The refresh item stays only for expandable playlists. A spinner requested before the menu
    // existed is shown now.
    if (refreshNeeded) { // used to configure action item for refresh/progress
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressVisible) {
      	this.showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
    	menu.removeItem(R.id.refresh);
    }
  	return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    ActivityTracker.onDestroy(this);
    super.onDestroy();

    AudioService temp = audioService;
    
    // The fetch is cancelled and the pending item dropped so that no info result is shown for a
    // destroyed activity.
    if (loadTask != null) {
      loadTask.cancel(true);
      loadTask = null;
    }
    pendingItem = null;
    audioService = null;
    
    // Both drawables are cleared so the background bitmap is no longer held by the view.
    if (backgroundImageView != null) {
      backgroundImageView.setImageDrawable(null);
      backgroundImageView.setBackgroundDrawable(null);
      backgroundImageView = null;
    }
  }

	@Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    int listPosition = listOffset + position;
    // A negative playlist position is not played, but the superclass is still called.
    if (listPosition >= 0) {
	    playTrack(listPosition);
    }
    super.onListItemClick(l, v, position, id);
  }
  
  /**
   * Called when the options menu is item selected
   */
	@Override
  public boolean onOptionsItemSelected(MenuItem item) {
		boolean r = false;
    switch (item.getItemId()) {
    // Playlist mode
    case R.id.shuffle_mode_on:
    	// The shuffle cases leave r false, so ActivityHelper and the superclass still see the
    	// item.
    	setShuffleMode(ShuffleMode.SHUFFLE, null);
      break;
    case R.id.shuffle_mode_off:
    	setShuffleMode(ShuffleMode.SEQUENTIAL, null);
    	break;

    // Stop
    case R.id.stop:
	    if (this.audioService != null) {
        Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        this.startService(i);
	    }
	    r = true;
    	break;
    	
    // Repeat mode
    case R.id.repeat_mode_off:
    	// Repeat changes need a playlist. Without one, r stays false and the item goes on to
    	// ActivityHelper and the superclass.
    	if (playlist != null) {
    		setRepeatMode(RepeatMode.OFF, null);
    		r = true;
    	}
      break;
    case R.id.repeat_mode_single:
    	if (playlist != null) {
    		setRepeatMode(RepeatMode.ONE_TRACK, null);
    		r = true;
    	}
      break;
    case R.id.repeat_mode_all:
    	if (playlist != null) {
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
        r = true;
    	}
        break;

    case R.id.goto_current_track:
    	if (playlist != null) {
	      AudioService temp = audioService;
	      // The list scrolls to the service's current index minus listOffset. For example, index 7
	      // with offset 0 selects row 7. If nothing of this playlist is playing, a toast says
	      // there is no current track.
	      if (isPlayingThisPlaylist() && temp.getPlaylist().getCurrentIndex() != -1) {
	        getListView().setSelection(temp.getPlaylist().getCurrentIndex() - listOffset);
	        r = true;
	        break;
	      }
    	}
      Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
      toast.show();
      r = true;
      break;
      
    case R.id.refresh:
      // The scroll position is saved first so that refreshListAdapter can restore it after the
      // expanded playlist arrives.
      saveListPosition();
      expandPlaylist();
      r = true;
      break;
      
    case R.id.share:
      startActivity(buildShareIntent());
      r = true;
      break;

    default:
      break;
    }
    
    // Unhandled items go to ActivityHelper, then to the superclass.
    if (! r) {
      r = ActivityHelper.handleOptionsItemSelected(this, item);
    }
    
    if (! r) r = super.onOptionsItemSelected(item);

    return r;
  }

	@Override
  protected void onPause() {
    ActivityTracker.onPause(this);
    super.onPause();

    // Saving on every pause lets refreshListAdapter restore the scroll position when the list is
    // rebuilt.
    this.saveListPosition();
    
    configRetained = false;
  }
    
	@SuppressWarnings("deprecation")
	@Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch(id) {
    case 2:
    	// The dialog is filled only while showingTrackInfo is set. Each section is shown with its
    	// heading and line only when its text is non-empty; otherwise all three views are hidden.
    	if (showingTrackInfo) {
    		if (trackInfoView != null) {
    			TextView tempText;
    			View tempHeading;
    			View tempLine;
    			
    	    tempText = (TextView) trackInfoView.findViewById(R.id.title_text);
    	    if (tempText != null) {
    		    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
    		    	tempText.setText(trackInfoTitle);
    	      } else {
    		      // A missing or empty title shows the "track has no title" text instead of a
    		      // blank.
    		      tempText.setText( this.getString(R.string.track_has_no_title) );
    		    }
    	    }
    			
          // artist
          tempHeading = trackInfoView.findViewById(R.id.artist_heading);
          tempLine = trackInfoView.findViewById(R.id.artist_line);
          tempText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (tempHeading != null) tempHeading.setVisibility(View.VISIBLE);
            if (tempLine != null) tempLine.setVisibility(View.VISIBLE);
            if (tempText != null) {
              tempText.setText(trackInfoArtist);
              tempText.setVisibility(View.VISIBLE);
            }
          } else {
            if (tempHeading != null) tempHeading.setVisibility(View.GONE);
            if (tempLine != null) tempLine.setVisibility(View.GONE);
            if (tempText != null) tempText.setVisibility(View.GONE);
          }
          
          // album
          tempHeading = trackInfoView.findViewById(R.id.album_heading);
          tempLine = trackInfoView.findViewById(R.id.album_line);
          tempText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (tempHeading != null) tempHeading.setVisibility(View.VISIBLE);
            if (tempLine != null) tempLine.setVisibility(View.VISIBLE);
            if (tempText != null) {
              tempText.setText(trackInfoAlbum);
              tempText.setVisibility(View.VISIBLE);
            }
          } else {
            if (tempHeading != null) tempHeading.setVisibility(View.GONE);
            if (tempLine != null) tempLine.setVisibility(View.GONE);
            if (tempText != null) tempText.setVisibility(View.GONE);
          }
    		    
          // year
          tempHeading = trackInfoView.findViewById(R.id.year_heading);
          tempLine = trackInfoView.findViewById(R.id.year_line);
          tempText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (tempHeading != null) tempHeading.setVisibility(View.VISIBLE);
            if (tempLine != null) tempLine.setVisibility(View.VISIBLE);
            if (tempText != null) {
              tempText.setText(trackInfoYear);
              tempText.setVisibility(View.VISIBLE);
            }
          } else {
            if (tempHeading != null) tempHeading.setVisibility(View.GONE);
            if (tempLine != null) tempLine.setVisibility(View.GONE);
            if (tempText != null) tempText.setVisibility(View.GONE);
          }
          
          // shoutcast
          tempHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          tempLine = trackInfoView.findViewById(R.id.shoutcast_line);
          tempText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
    		    if (tempHeading != null) tempHeading.setVisibility(View.VISIBLE);
            if (tempLine != null) tempLine.setVisibility(View.VISIBLE);
            if (tempText != null) {
              tempText.setText(trackInfoShoutcast);
              tempText.setVisibility(View.VISIBLE);
            }
          } else {
            if (tempHeading != null) tempHeading.setVisibility(View.GONE);
            if (tempLine != null) tempLine.setVisibility(View.GONE);
            if (tempText != null) tempText.setVisibility(View.GONE);
          }

          // description
          tempHeading = trackInfoView.findViewById(R.id.description_heading);
          tempLine = trackInfoView.findViewById(R.id.description_line);
          tempText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
    		    if (tempHeading != null) tempHeading.setVisibility(View.VISIBLE);
            if (tempLine != null) tempLine.setVisibility(View.VISIBLE);
            if (tempText != null) {
              tempText.setText(trackInfoDescription);
              tempText.setVisibility(View.VISIBLE);
              ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Restore the saved scroll position
                final ScrollView fScrollView = scrollView;
                // The scroll is posted so it runs after the dialog has laid out its text;
                // scrolling before layout would have no height to scroll into.
                fScrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    fScrollView.scrollTo(0, Audio66954.this.trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (tempHeading != null) tempHeading.setVisibility(View.GONE);
            if (tempLine != null) tempLine.setVisibility(View.GONE);
            if (tempText != null) tempText.setVisibility(View.GONE);
          }
    			}
    		}
      break;
    case 3:
      // Dialog 3 starts the fetch that suits the item. A live stream with a new URI is queried
      // over the network, and a URI equal to lastMetadataHtml publishes empty metadata at once.
      // Assets are opened from the APK, and other items are read as files.
      AudioItem item = pendingItem;
      if (item != null) {
        if ( item.getType().isLiveStream() ) {
        	if ( hasNewMetadataHtml(item.getUri()) ) {
            pendingItem = item;
            MetadataCallback3 callback = new MetadataCallback3(this, item);
            MetadataTask2 loadTask = new MetadataTask2(callback);
            this.loadTask = loadTask;
            loadTask.execute(item.getUri());
        	} else {
            publishMetadata(item, StreamMetadata.empty());
        	}
        } else {
          pendingItem = item;
          TrackInfoCallback4 callback = new TrackInfoCallback4(this, item);
          if ( item.isAsset() ) {
            MetadataLoader loadTask = new MetadataLoader(callback);
            this.loadTask = loadTask;
            try {
              String path = item.getUri();
              String folder = playlist != null ? playlist.getFolder() : null;
              // An item's path is relative to the playlist folder. For example, folder "music" and
              // URI "a.mp3" open the asset "music/a.mp3"; a null or empty folder leaves the path
              // as it is.
              if (folder != null && ! "".equals(folder)) path = folder + "/" + path;
              loadTask.execute(this.getAssets().openFd(path));
            } catch (IOException e) {
              e.printStackTrace();
              this.loadTask = null;
              pendingItem = null;
              if (mainHandler != null) {
                mainHandler.post(new MissingAssetRunnable(this, item));
              }
            }
          } else {
            AudioFileLoader loadTask = new AudioFileLoader(callback);
            this.loadTask = loadTask;
            loadTask.execute(item.getUri());
          }
        }
      } else if (mainHandler != null) {
        mainHandler.post(new UnableToGetInfoRunnable(this));
      }
      break;
    default:
      break;
    }
  }

	@Override
  public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = null;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu s = item.getSubMenu();
			if (s != null) {
		  	// The submenu item matching the saved mode is checked. Any mode other than SEQUENTIAL
		  	// checks "shuffle on".
		  	ShuffleMode shuffleMode = this.getShuffleMode();
		  	int checked = -1;
		  	if (shuffleMode == ShuffleMode.SEQUENTIAL) {
		  		checked = R.id.shuffle_mode_off;
		  	} else {
		  		checked = R.id.shuffle_mode_on;
		  	}
		  	item = s.findItem(checked);
		  	if (item != null) item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu s = item.getSubMenu();
			if (s != null) {
		  	// The repeat submenu follows the same rule, with OFF as the fallback for an unmatched
		  	// mode.
		  	RepeatMode repeatMode = this.getRepeatMode();
			  int checked = -1;
				switch (repeatMode) {
				  case OFF:
			  		checked = R.id.repeat_mode_off;
			  		break;
			  	case ONE_TRACK:
				  	checked = R.id.repeat_mode_single;
				  	break;
				  case ALL_TRACKS:
			  		checked = R.id.repeat_mode_all;
				  	break;
			  	default:
			 	  	checked = R.id.repeat_mode_off;
				}
		  	item = s.findItem(checked);
		  	if (item != null) item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are reloaded on restart. An EXPANDED status triggers a new
    // expansion, and SAVED reloads the file if it is at most a day old (86,400,000 ms).
    if (playlistExpandable) {
      ActivityTracker.onRestart();
      PlaylistStatus status = Audio66954_PlaylistManager.getPlaylistStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        this.loadPlaylist(1000 * 60 * 60 * 24);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    // The list state is kept in a field rather than applied here; onResume applies it.
    listState = savedInstanceState.getParcelable("listState");
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Restore the list view state saved in onSaveInstanceState
    if (listState != null) {
      this.getListView().onRestoreInstanceState(listState);
      // Clearing the field means the state is applied once, not on every resume.
      listState = null;
    }
    ActivityTracker.onResume(this);
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
  	// Marks that the activity is being recreated for a configuration change; onPause clears the
  	// mark again.
  	configRetained = true;
  	return super.onRetainNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle b) {
    super.onSaveInstanceState(b);

    // Save the listview state
    listState = this.getListView().onSaveInstanceState();
    b.putParcelable("listState", listState);
    
    // The pending item is saved so that onCreate sees a fetch in progress and sets startInfoTask.
    if (pendingItem != null) {
    	b.putParcelable("GettingTrackInfo", pendingItem);
    }
    b.putString("LastBad7Html", lastMetadataHtml);
    b.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it shows; otherwise the earlier
    // trackInfoScrollY is not written.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        b.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    b.putString("TrackInfoTitle", trackInfoTitle);
    b.putString("TrackInfoAlbum", trackInfoAlbum);
    b.putString("TrackInfoArtist", trackInfoArtist);
    b.putString("TrackInfoYear", trackInfoYear);
    b.putString("TrackInfoShoutcast", trackInfoShoutcast);
    b.putString("TrackInfoDescription", trackInfoDescription);
    b.putBoolean("StartProgressWhenActionReady", progressVisible);
    b.putBoolean("NeedRefreshAction", refreshNeeded);
    b.putBoolean("PlaylistIsExpandable", playlistExpandable);
    b.putString("StatusText", statusText);
  }

	@Override
  protected void onStart() {
    super.onStart();
    
    ActivityTracker.onStart(this);    
    
    ActivityHelper.updateActionBar(this.getSupportActionBar(), themeId);

		playerType = PodcastPreferences.getPlayerType(this);

    // The service is bound with a START action and BIND_AUTO_CREATE, which creates it if needed;
    // bindRequested blocks a second bind until onStop.
    if ( ( ! serviceBound ) && ( ! bindRequested ) ) {
    	bindRequested = true;
      Intent i = new Intent("azmah.music.classic.audio.action.START", null, this, AudioService.class);
      i.putExtra("azmah.music.classic.extra.PLAYER_TYPE", 0);
      this.bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Set up a listener for broadcasts from the music service
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("azmah.music.classic.broadcast.STATE_CHANGED");
      filter.addAction("azmah.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("azmah.music.classic.broadcast.POSITION_CHANGED");
      filter.addAction("azmah.music.classic.broadcast.TRACK_CHANGED");
      filter.addAction("azmah.music.classic.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new Audio66954$AudioServiceReceiver(this);
      if (audioReceiver != null) registerReceiver(audioReceiver, filter);
    }
    
    // Set up a listener for broadcasts from the "set ringtone" service
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("azmah.music.classic.SetRingtoneService.RINGTONE_SET");
      filter.addAction("azmah.music.classic.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new Audio66954$SetRingtoneReceiver(this);
      if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
    }
    
    // Set up a listener for broadcasts from the playlist manager
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("azmah.music.classic.Audio66954.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("azmah.music.classic.Audio66954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("azmah.music.classic.Audio66954.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("azmah.music.classic.Audio66954.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("azmah.music.classic.Audio66954.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new Audio66954$PlaylistManagerReceiver(this);
      if (playlistReceiver != null) this.registerReceiver(playlistReceiver, filter);
    }

    // Update seek bar
    this.updateSeekBar();
  }

  
  @Override
   protected void onStop() {
    super.onStop();

    // The playlist file is saved only for expandable playlists, and only when the manager is not
    // already saving or expanding one.
    if (playlistExpandable && ! Audio66954_PlaylistManager.isSavingOrExpanding(this) ) {
      savePlaylistFile();
    }

    // Cancel active background task, if applicable
    if (backgroundTask != null) {
    	backgroundTask.cancel(true);
    	backgroundTask = null;
    }
    
    // Unbind from service, also when the bind is still pending
    if (serviceBound || bindRequested) {
      this.unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (audioReceiver != null) {
      this.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    
    if (ringtoneReceiver != null) {
      this.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    
    if (playlistReceiver != null) {
      this.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    
    // Dereference UI fields associated with audio
    trackTitleView = null;
    seekBar = null;
    
    // The refresh spinner is turned off; the menu item reference is kept.
    this.hideRefreshProgress();
    
    ActivityTracker.onStop(this);
  }

  @Override
  protected void onUserLeaveHint() {
  	AudioService temp = audioService;
  }
}
