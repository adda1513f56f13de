/*
 * Shows a fixed playlist of audio tracks built from resource arrays and lets the user play, pause,
 * skip, shuffle and repeat them through a bound AudioService. Each row also offers actions such as
 * setting a ringtone, sharing, caching and showing track info. When the tracks need expanding,
 * Audio66847_PlaylistManager loads, expands and saves the playlist in the background, and its
 * broadcasts swap the new playlist in and hand it to the service. The fields playlist,
 * audioService, cacheService and the track-info strings are shared state: connection callbacks,
 * broadcast receivers and metadata tasks write them, and the UI methods read them. onStart binds
 * the service and registers three receivers, and onStop saves the playlist, unbinds and
 * unregisters, so the receivers are registered only between those two calls. Shuffle and repeat
 * modes are kept in shared preferences and read again on every query.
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
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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

public class Audio66847
    extends SherlockListActivity
    implements View.OnClickListener {
	
    static boolean debugFlag = true;
    
    /**
     * Holds -1 until onCreate resolves it through ActivityHelper.getThemeId. It is then used to
     * theme the action bar and to look up the app title used in share text.
     */
    int themeId = -1;

    /**
     * Starts as STREAM and is overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on the first showToast call and reused afterwards; later calls only change its text
     * before showing it again.
     */
    private Toast toast = null; // For showing toasts (messages displayed briefly)
    
    /**
     * Created on the thread that builds the activity, so posted runnables such as MetadataUpdater,
     * ErrorRunnable and UnableToGetInfoRunnable run on that thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * When true, the next updateList call may start track 0 and then clears the flag. onCreate
     * resets it to false.
     */
    boolean needsRefresh; 
    
    /**
     * Null until onCreate builds it or a PlaylistManagerReceiver broadcast supplies a loaded or
     * expanded playlist, so most readers check it for null first.
     */
    Playlist playlist;
    
    /**
     * True when Playlist.isExpandable reports that the track resources must be expanded by the
     * playlist manager. It decides whether onCreate loads or builds the playlist, whether
     * onRestart reloads, and whether onStop saves. It is kept across recreation.
     */
    private boolean playlistExpandable;
    
    // Activity lifecycle
    
    private int displayRotation = -1;
    
    /**
     * Records that progress should be shown but the refresh menu item does not exist yet.
     * onCreateOptionsMenu calls showProgress again when this is set, and that clears the flag.
     */
    private boolean progressActive;
    
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it.
     */
    private boolean refreshAction;
    
    /**
     * Last text given to setTrackTitle. It survives recreation, and the service receiver compares
     * it with the no_track string to decide whether to blank the title.
     */
    String statusText;
    
    /** Saved state of the list view, restored in onResume. */
    private Parcelable listState;
    
    // Seek bar
    
    boolean blinkVisible = false;

    /**
     * Looked up lazily and cleared in onStop. refreshSeekBar always looks it up again, while
     * resetSeekBar only does so when it is null.
     */
    SeekBar seekBar;
    
    /**
     * Cached lookup of the current-time label; setTimeCurrent fills it on first use.
     */
    TextView timeCurrentView;

    /**
     * Cached lookup of the total-time label; setTimeTotal fills it on first use.
     */
    private TextView timeTotalView;

    /**
     * Cached title label. Setting it to null, as playTrack and onStop do, makes the next
     * refreshSeekBar rewrite the title from the service's now-playing text.
     */
    private TextView trackTitleView;

    /**
     * Started while the player is paused and stopped on the Preparing, Stopped and Playing states.
     */
    ProgressIndicator timeBlinker = new ProgressIndicator(new ProgressListener2(this));
    
    /**
     * updatePlayPause keeps exactly one of these two buttons visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Background image
    private ImageView backgroundImage;
     
    /**
     * Posted on the seek bar one second after refreshSeekBar finds the service playing.
     */
    Runnable positionUpdater = new PositionUpdater(this);

    /**
     * Null until the options menu is created, and also whenever refreshAction removed the item.
     */
    private MenuItem refreshItem;
    
    private static ThemeHelper themeResolver = new ThemeHelper();
    
    /**
     * Vertical scroll offset of the track info dialog. It is saved in onSaveInstanceState and
     * applied by ScrollRunnable66847 when the description is shown.
     */
    int trackInfoScrollY;

    /**
     * These six strings are the contents of the track info dialog. populateTrackInfo fills them,
     * onPrepareDialog displays the non-empty ones, and all six survive recreation through the
     * saved state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose track info is being fetched. A non-null value means a request is in flight; it is
     * saved across recreation so onCreate can tell that track info was in progress.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. postMetadata clears it, and onDestroy cancels it if it is still
     * set.
     */
    MetadataListener pendingTask;
    
    /**
     * Last stream URI compared by isNewHtml; a live stream whose URI equals it is not fetched
     * again. Being volatile, a write from any thread is visible to the UI thread that reads it.
     */
    volatile String lastHtml;
    
    /**
     * Set when the activity is about to be recreated for a configuration change, and reset in
     * onPause.
     */
    private boolean retainingConfig;
    
    /**
     * True while the track info dialog is meant to be visible. onPrepareDialog only fills the
     * dialog when it is set, and onCreate always loads the saved playlist when it is set.
     */
    boolean showingTrackInfo;
    
    /**
     * Inflated in onCreateDialog. It is kept so that onPrepareDialog and onSaveInstanceState can
     * reach the dialog's text and scroll views.
     */
    private View trackInfoView;
    
    /** Offset added to list positions to get the index within the playlist. */
    private int listOffset;
    
    /**
     * This flag and the next four gate the matching context-menu entries when the menu is built
     * and again when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    
    private boolean notificationEnabled = true;
    
    private boolean alarmEnabled = true;
    
    private boolean shareEnabled = true;
    
    private boolean shareMenuEnabled = true;
    
    // Broadcast receivers
    
    private AudioServiceReceiver audioReceiver;

    /**
     * Non-null exactly while registered: onStart creates and registers it, onStop unregisters it
     * and sets it to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    
    /**
     * Same lifecycle as ringtoneReceiver, for the playlist manager's broadcasts.
     */
    private PlaylistManagerReceiver playlistReceiver;
        
    /**
     * Together with bindRequested this stops onStart from binding twice. onStop clears both after
     * unbinding.
     */
    boolean serviceBound = false;

    /**
     * Set as soon as a bind is requested, before the connection reports back, so a second onStart
     * or playTrack does not bind again.
     */
    private boolean bindRequested = false;
    
    /**
     * Set through audioConnection when the bind completes and set to null in onDestroy, so every
     * use checks it for null.
     */
    AudioService audioService;

    /**
     * Cancelled and cleared in onStop whenever it is set.
     */
    private MetadataListener loadTask;
    
    /**
     * When null, the cache actions start AudioCacheService with an intent instead of calling it
     * directly.
     */
    AudioCacheService cacheService;

    boolean cacheBound;
    
    PlaylistLoader expandTask;
    
    /**
     * Shared by onStart, playTrack and onStop, so unbindService releases the same connection that
     * bindService used.
     */
    private ServiceConnection audioConnection = new AudioConnection2(this);
    
    private ServiceConnection cacheConnection = new CacheServiceConnection66847(this);
    
    /**
     * Converts the specified audio item to a human-readable text showing its title and
     * its details.
     */
    private String describeItem(AudioItem item) {
    	// Stays empty for a null item or one with neither a title nor a URI. Only a non-empty
    	// result is passed through listening_to.
    	String desc = "";
    	
    	if (item != null) {
    		String title = item.getTitle();
    		
	    	if (title != null && title.length() > 0) {
	    		String description = item.getArtist();
	    		String performanceDate = item.getAlbum();
	    		String location = item.getYear();
	    			
	    		boolean hasDescription;
	    		boolean hasPerformanceDate;
	    		boolean hasLocation;
	    			
	    		if (description != null && description.length() > 0) {
	    			hasDescription = true;
	    		} else {
	    			hasDescription = false;
	    		}
	    			
	    		if (performanceDate != null && performanceDate.length() > 0) {
	    			hasPerformanceDate = true;
	    		} else {
	    			hasPerformanceDate = false;
	    		}
	    			
	    		if (location != null && location.length() > 0) {
	    			hasLocation = true;
	    		} else {
	    			hasLocation = false;
	    		}
	    			
	    		desc = title;
	    			
	    		// Brackets are added only if at least one detail exists. Title "T", no artist,
	    		// album "D" and year "L" give "T (D, L)". A bare title has no brackets.
	    		if (hasDescription || hasPerformanceDate || hasLocation) {
	    			desc += " (";
	    				
	    			if (hasDescription) {
	    				desc += description;
	    					
	    				if (hasPerformanceDate) {
	    					desc += ", " + performanceDate;	
	    				}
	    					
	    				if (hasLocation) {
	    					desc += ", " + location;	
	    				}
	    			} else if (hasPerformanceDate) {
	    				desc += performanceDate;
	    					
	    				if (hasLocation) {
	    					desc += ", " + location;	
	    				}
	    			} else if (hasLocation) {
	    				desc += location;	
	    			}
	    				
	    			desc += ")";
	    		}
	    			
	    		// A shareable URI follows the text after one space. For example, title "T" with
	    		// only year "L" gives "T (L) uri".
	    		if (item.hasShareableUri()) {	    				
	    			if (desc.length() > 0) {	    							
	    				desc += " ";
	    			}
	    				
	    			desc += item.getUri();
	    		}	    			
	    	} else {
	    		// An untitled item is described by its URI alone, and only when that URI is
	    		// non-empty.
	    		String url = item.getUri();
	    			
	    		if (url != null && url.length() > 0) {
	    			desc = item.getUri();
	    		}
	    	}
    	}
    	
    	// The text is wrapped in the listening_to string. Callers treat an empty result as nothing
    	// to describe.
    	return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
    }
    
    /**
     * Sets an audio item as the default ringtone, notification sound, or alarm sound.
     * 
     * @param position   The position of the item.
     * @param type       The type of sound (ringtone, notification, or alarm).
     */
    private void setRingtone(int position, int type) {
    	// Check that external storage is available.
        String state = Environment.getExternalStorageState();
        
        // External storage must be mounted. Otherwise a toast names the sound type and nothing is
        // started.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
        	Playlist playlist = this.playlist;
        	
        	if (playlist != null) {
        		AudioItem item = null;
        		
        		// An out-of-range position leaves item null, which leads to the could-not-get-item
        		// toast below.
        		if (playlist.isValidIndex(position)) {
	        		item = playlist.getItem(position);
	        	}
	        	
	        	if (item != null) {	        		
	        		// A live stream cannot become a ringtone, notification or alarm sound, so only
	        		// a message is shown.
	        		if (item.getType().isLiveStream()) {
	        			String name = ringtoneTypeName(type);
	        			String msg = getString(R.string.unable_to_set_live_stream, name);
	        			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	        		} else {
		        		// Only a phone ringtone needs telephony. Notification and alarm sounds are
		        		// set on any device.
		        		if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
		        			// SetRingtoneService receives the item, the playlist's folder and the
		        			// sound type, and reports back through broadcasts that
		        			// SetRingtoneReceiver listens for.
		        			Intent intent = new Intent(this, SetRingtoneService.class);
		        			intent.putExtra("azmah.music.classic.SetRingtoneService.AUDIO_ITEM", item);
		        			intent.putExtra("azmah.music.classic.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
		        			intent.putExtra("azmah.music.classic.SetRingtoneService.RINGTONE_TYPE", type);	        			
		        			startService(intent);
		        		} else {
		        			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
		        				.show();
		        		}
	        		}
	        	} else {
	        		Toast.makeText(
	        			this,
	        			R.string.error_could_not_get_selected_item,
	        			Toast.LENGTH_LONG
	        		).show();
	        	}
        	} else {
        		Toast.makeText(
        			this,
        			R.string.error_no_playlist,
        			Toast.LENGTH_LONG
        		).show();
        	}
        } else {
        	String name = ringtoneTypeName(type);
        	String msg = getString(R.string.unable_to_set_no_external_storage, name);
        	Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Starts an asynchronous request to load the saved playlist.
     * 
     * @param maxAgeMillis  The maximum age of a saved playlist that may be loaded.
     */
    private void loadPlaylist(long maxAgeMillis) {
    	// The playlist manager reads the saved file in the background. It answers with
    	// PLAYLIST_LOADED, which swaps in the playlist, or PLAYLIST_NOT_LOADED, which triggers
    	// expandPlaylist. A max age of 0 comes from onCreate when track info is involved;
    	// otherwise onCreate and onRestart pass one day.
    	Intent intent = new Intent(
    		"azmah.music.classic.Audio66847.PlaylistManager.action.LOAD", 
    		null, 
    		this,
    		Audio66847_PlaylistManager.class
    	);
    	
    	// The same file name is used by savePlaylist and by expandPlaylist with
    	// SAVE_AFTER_EXPANDING, so a load finds what those wrote.
    	intent.putExtra(
			"azmah.music.classic.PlaylistManager.extra.FILENAME", 
			"Audio66847_playlist.json"
		);
    	
    	intent.putExtra(
			"azmah.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS", 
			maxAgeMillis
		);
    	
    	startService(intent);
    }
    
    /**
     * Updates the list on the UI to match the current playlist. Should be called after any change
     * to the playlist's contents.
     * 
     * @param listView The ListView
     */
    private void updateList(ListView listView) {    	
    	if (listView != null) {    		
    		// The first call creates the adapter. Later calls only give the existing adapter the
    		// new playlist.
    		if (getListAdapter() == null) {
    			PlaylistAdapter adapter = new PlaylistAdapter(
    				this,
    				playlist, 
    				R.layout.audio_list_row_audio66847
    			);
    			
    			setListAdapter(adapter);
    		} else {
    			PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
    			
    			if (adapter != null) {
    				adapter.setPlaylist(playlist);
    			}
    		}
    		
    		// Restore the saved list position.
    		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    		
    		// Restores the position written by savePosition. With nothing saved, both values
    		// default to 0 and the list starts at the top.
    		if (prefs != null) {
    			int index = prefs.getInt(LIST_INDEX_PREFERENCE, 0);
    			int top = prefs.getInt(LIST_TOP_PREFERENCE, 0);
    			getListView().setSelectionFromTop(index, top);
    		}
    		
    		// After a refresh request, track 0 is played when the service is idle, or when it is
    		// active with a different playlist. If the service is already active with this
    		// playlist, playback is left alone. In both cases the request is cleared.
    		if (needsRefresh && playlist != null && audioService != null) {
    			boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    			
    			if (audioService.isIdle() || audioService.isActive() && !isPlayingPlaylist) {
    				playTrack(0);
    			}
    			
    			needsRefresh = false;
    		}    					
    	}
    }
    
    /**
     * Fills in the track info fields from the item and its stream metadata.
     */
    void populateTrackInfo(AudioItem item, StreamMetadata metadata) {
    	// Stream metadata that is missing or equal to StreamMetadata.empty() yields only the
    	// item's title and no stream block.
    	if (metadata != null && metadata != StreamMetadata.empty()) {
    		String lineSeparator = System.getProperty("line.separator");
    		
    		// A non-empty song title goes under the item's title after a blank line, for example
    		// "Station", an empty line, then "Song".
    		if (metadata.getSongTitle().length() > 0) {
    			trackTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
    		} else {
    			trackTitle = item.getTitle();
    		}
    		
    		// Builds a five-line block: online or offline status, current and unique listeners,
    		// peak listeners, maximum listeners and bitrate, separated by the system line
    		// separator.
    		trackShoutcast = new StringBuilder()
    			.append(metadata.getStreamStatus() != 0
    				? getString(R.string.metadata_status_online)
    				: getString(R.string.metadata_status_offline))
    			.append(lineSeparator)
    			.append(getString(
    				R.string.metadata_current_listeners,
    				Integer.valueOf(metadata.getCurrentListeners()),
    				Integer.valueOf(metadata.getUniqueListeners())))
    			.append(lineSeparator)
    			.append(getString(
    				R.string.metadata_peak_listeners,
    				Integer.valueOf(metadata.getPeakListeners())))
    			.append(lineSeparator)
    			.append(getString(
    				R.string.metadata_max_listeners,
    				Integer.valueOf(metadata.getMaxListeners())))
    			.append(lineSeparator)
    			.append(getString(
    				R.string.metadata_bitrate,
    				Integer.valueOf(metadata.getBitrate())))
    			.toString();
    	} else {
    		trackTitle = item.getTitle();
    		trackShoutcast = "";
    	}
    	
    	// Artist, album and year are always blanked, so onPrepareDialog hides those rows. Only
    	// title, stream block and description can appear.
    	trackArtist = "";
    	trackAlbum = "";
    	trackYear = "";
    	trackDescription = item.getDescription();
    }
     
    /**
     * Clears the pending metadata request and posts the result to the UI thread.
     */
    void postMetadata(AudioItem item, StreamMetadata metadata) {
    	// Clearing both fields marks the request as finished, so onSaveInstanceState no longer
    	// saves pendingItem and onCreate will not treat track info as in progress.
    	pendingTask = null;
    	pendingItem = null;
    	
    	if (mainHandler != null) {
    		// The result is applied on the main handler's thread through MetadataUpdater.
    		mainHandler.post(new MetadataUpdater(this, item, metadata));
    	}
    } 
    
    private void updateShuffleIndicator(ShuffleMode mode) {    	
    	ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    	
    	if (imageView != null) {
    		Drawable drawable = null;
    		
    		// Any mode other than SHUFFLE shows the shuffle-off icon.
    		switch(mode) {
    			case SEQUENTIAL:
					drawable = getResources().getDrawable(
    					R.drawable.ic_indicator_shuffle_off
    				);
    				break;
    			case SHUFFLE:
					drawable = getResources().getDrawable(
    					R.drawable.ic_indicator_shuffle_on
    				);
    				break;
    			default:
    				drawable = getResources().getDrawable(
    					R.drawable.ic_indicator_shuffle_off
    				);
    				break;
    		}
    		
    		imageView.setImageDrawable(drawable);
    	}
    }
    
    private void setShuffleMode(ShuffleMode mode, String toastText) {
    	if (playlist != null) {
    		playlist.setShuffleMode(mode);
    		
    		// Only switching to SHUFFLE reorders the local playlist. Switching back to SEQUENTIAL
    		// just sets the mode.
    		if (mode == ShuffleMode.SHUFFLE) {
    			playlist.shuffle();
    		}
    	}
    	
    	Playlist servicePlaylist = null;
    			
    	if (audioService != null) {
    		servicePlaylist = audioService.getPlaylist();
    	}
    	
    	if (servicePlaylist != null) {
    		servicePlaylist.setShuffleMode(mode);
    		
    		// Only shuffle the service's playlist if it isn't the local playlist.
    		if (mode == ShuffleMode.SHUFFLE) {
    			boolean isCurrentPlaylist = false;
    			
    			if (playlist != null) {
    				// This comparison runs after the local playlist has already been shuffled
    				// above, so it compares the service's order with the new local order.
    				isCurrentPlaylist = servicePlaylist.hasSameOrder(playlist);
    			}
    			
    			if (!isCurrentPlaylist) {
    				servicePlaylist.shuffle();
    			}
    		} 
    	}
    	
    	updateShuffleIndicator(mode);
    	
        // Save the mode.
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        
        if (prefs != null) {         	
        	SharedPreferences.Editor editor = prefs.edit();
           
        	if (editor != null) {
	        	// Stored by enum name; getPlaylistMode reads it back with ShuffleMode.valueOf.
	        	editor.putString(PLAYLIST_MODE_PREFERENCE, mode.name());
	            editor.commit();
        	}
        }
    	
    	// Menu callers pass null, so the toast appears only for taps on the shuffle indicator.
    	if (toastText != null && toastText.length() > 0) {
    		showToast(toastText);
    	}
    }
    
    private void updateRepeatIndicator(RepeatMode mode) {
    	ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
    	
    	if (imageView != null) {
    		Drawable drawable = null;
    		
    		switch (mode) {
    			case OFF:
    	    		drawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_off);
    	    		break;
    	    	case ONE_TRACK:
    	    		drawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_one);
    	    		break;
    	    	case ALL_TRACKS:
    	    		drawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_all);
    	    		break;
    	    	default:
    	    		drawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_off);
    	    		break;
    		}
    		
    		imageView.setImageDrawable(drawable);
    	}
    }
    
    private void setRepeatMode(RepeatMode mode, String toastText) {
    	// Unlike shuffle, repeat is pushed to the service whichever playlist it is playing, and
    	// the local playlist gets the same mode.
    	if (audioService != null) {
    		audioService.setRepeatMode(mode);
    	}
    	
    	if (playlist != null) {
    		playlist.setRepeatMode(mode);
    	}
    	
    	updateRepeatIndicator(mode);
    	
        // Save the mode.
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        
        if (prefs != null) {        	
        	SharedPreferences.Editor editor = prefs.edit();
            
        	if (editor != null) {
	        	// Stored by enum name; getRepeatMode reads it back with RepeatMode.valueOf.
	        	editor.putString(REPEAT_MODE_PREFERENCE, mode.name());
	            editor.commit();
        	}
        }
    	
    	if (toastText != null && toastText.length() > 0) {
    		showToast(toastText);
    	}
    }
    
    private void updatePlayPause(boolean isPlaying) {    	
    	// The pause button appears only if the service is playing this activity's playlist. If the
    	// service plays another playlist, the play button shows even while audio is playing.
    	boolean playingPlaylist = isPlaying && isPlayingPlaylist();
    	
    	if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	
    	if (playButton != null) {
	    	// Play button is hidden when playing; otherwise visible
	    	if (playingPlaylist) {
	    		playButton.setVisibility(View.GONE);
	    	} else {
	    		playButton.setVisibility(View.VISIBLE);
	    	}
    	}
    	
    	if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	
    	if (pauseButton != null) {
	    	// Pause button is visible when playing; otherwise hidden
	    	if (playingPlaylist) {
	    		pauseButton.setVisibility(View.VISIBLE);
	    	} else {
	    		pauseButton.setVisibility(View.GONE);
	    	}		    	
    	}
    }
    
    /**
     * Returns true if the audio cache holds a file for the specified URI.
     */
    private boolean isCachedLocally(String uri) {
    	// The checks run in order, so getItemPath is only called when the service is bound and the
    	// URI is non-empty.
    	return cacheService != null
    		&& uri != null
    		&& uri.length() > 0
    		&& new File(cacheService.getItemPath(uri)).exists();
    }
    
    private boolean isNewHtml(String html) {
    	// A null URI is never new. A URI equal to lastHtml is not new, so its stream metadata is
    	// not fetched again.
    	boolean isnew = html != null && !html.equals(lastHtml);
    	return isnew;
    }
    
    /**
     * Starts the audio service playing the track at the specified index.
     */
    void playTrack(int trackIndex) {    	
    	if (playlist != null) {
    		// The playlist's current index is set before playback, so the play intent's
    		// TRACK_INDEX and the playlist agree.
    		playlist.setCurrentIndex(trackIndex);
    	}
    	
    	AudioItem item = (AudioItem)getListAdapter().getItem(trackIndex);
    	
    	if (item != null) {
	    	if (audioService != null) {
	    		// The service receives this playlist before the play intent, so the index refers
	    		// to these tracks.
	    		audioService.setPlaylist(playlist);
		    	audioService.refreshPlaylist();
		    	audioService.setResumePending(false);
		    	
		    	Intent intent = new Intent(
		    		audioService.getPlayAction(), 
		    		null, 
		    		this,
		    		audioService.getClass()
		    	);
		    	
		    	intent.putExtra("azmah.music.classic.extra.TRACK_INDEX", trackIndex);
		    	startService(intent);
		    	
		    	// Force the text view to refresh.
		    	trackTitleView = null;
		    	
		    	// Without a bound service, the same intent is also used to bind, and the seek bar
		    	// is refreshed after the connection completes. With a bound service, the seek bar
		    	// is refreshed at once.
		    	if (!serviceBound) {
		    		bindRequested = true;
		    		
		    		bindService(
		    			intent,
		    			audioConnection, 
		    			Context.BIND_AUTO_CREATE
		    		);
		    	} else {
		    		refreshSeekBar();
		    	}
	    	}
    	}
    }
    
    /**
     * Makes the service's playlist match the specified playlist and hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
    	// Does nothing unless the service is bound and a new playlist is given. When the service
    	// has no playlist, the new one is handed over directly.
    	if (audioService != null && newPlaylist != null) {
    		Playlist currPlaylist = audioService.getPlaylist();
    		
    		if (currPlaylist != null) {
    			Playlist.ensureInitialized();
    			
    			// When the service holds a different object than this activity's playlist, it must
    			// at least be the same playlist. Otherwise the method returns and the service
    			// keeps its own playlist.
    			if (!currPlaylist.isSameInstance((Object) playlist)) {
    				if (!currPlaylist.isSamePlaylist(newPlaylist)) {
    					return;
    				}
    				
    				int index = currPlaylist.getCurrentIndex();
    				
    				// The service's own index is reused unless it is -1 or points at an item other
    				// than the service's current item. In that case the current item is looked up
    				// in the new playlist, first as an item and then by URI.
    				if (index == -1
    					|| !AudioItem.isSameItem(currPlaylist.getItem(index), audioService.getCurrentItem())) {
    					AudioItem currItem = audioService.getCurrentItem();
    					
    					if (currItem != null) {
    						index = newPlaylist.indexOf(currItem);
    						
    						if (index == -1) {
    							// Search again, this time by URI.
    							index = newPlaylist.indexOfUri(currItem.getUri());
    						}
    					} else {
    						index = -1;
    					}
    				}
    				
    				// An index of -1, from no current item or no match, leaves the new playlist's
    				// index unchanged.
    				if (newPlaylist.isValidIndex(index)) {
    					newPlaylist.setCurrentIndex(index);
    				}
    			}
    			
    			// The new playlist takes the service's player state, so the list shows the track
    			// as playing or paused.
    			newPlaylist.setPlayerState(audioService.getPlayerState());
    		}
    		
    		audioService.setPlaylist(newPlaylist);
    		audioService.refreshPlaylist();
    	}
    }
    
    /**
     * Displays a brief message on the screen using a toast.
     */
    private void showToast(String text) {	
    	// Null or empty text shows nothing.
    	if (text != null && text.length() > 0) {
			if (toast == null) {
		    	toast = Toast.makeText(
		    		this, 
		    		"", 
		    		Toast.LENGTH_SHORT
		    	);
			}
			
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
    	}
	}
    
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
				// Only the three RingtoneManager types have names. setRingtone only passes those
				// three.
				throw new IllegalArgumentException("Invalid type: " + type);				
		}
		
		return name;
	}
    
    private void setTimeTotal(String text) {    	
    	if (timeTotalView == null) {
    		timeTotalView = (TextView)findViewById(R.id.time_total);
    	}
    	
    	if (timeTotalView != null) {
    		timeTotalView.setText(text);
    	} 
    }
    
    final void setTimeCurrent(String text) {
    	if (timeCurrentView == null) {
    		timeCurrentView = (TextView)findViewById(R.id.time_current);
    	}
    	
    	if (timeCurrentView != null) {    	
    		timeCurrentView.setText(text);
    	}
    }   
    
    final void expandPlaylist() {
    	Intent intent = new Intent(
    		"azmah.music.classic.Audio66847.PlaylistManager.action.EXPAND", 
    		null, 
    		getApplicationContext(),
    		Audio66847_PlaylistManager.class
    	);
    	    	    	
    	// The shell is built without addTracks and has the same id as the playlist onCreate
    	// builds. The manager fills it from the resource arrays passed in the intent below.
    	Playlist newPlaylist = new PlaylistBuilder(this)
    		.setId("Audio66847/playlist_483263_499528_66847")
    		.setExpandMode(ExpandMode.AUTOMATIC)
    		.setShuffleMode(getPlaylistMode())
    		.setRepeatMode(getRepeatMode())
    		.setOwnerClassName(getClass().getName())
    		.build();	
    		
    	if (newPlaylist != null) {   	 		
    		// The shell is stored statically before the service starts, so the manager can fetch
    		// it. Its broadcasts later return it through getCurrentPlaylist.
    		Audio66847_PlaylistManager.setCurrentPlaylist(newPlaylist);

	    	intent.putExtra(
	    		"azmah.music.classic.PlaylistManager.extra.FILES_RES_ID", 
	    		R.array.Audio66847_track_files
	    	);
	    	
	    	intent.putExtra(
	    		"azmah.music.classic.PlaylistManager.extra.TITLES_RES_ID",
	    		R.array.Audio66847_track_titles
	    	);
	    	
	    	intent.putExtra(
	        	"azmah.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
	        	R.array.Audio66847_track_descriptions
	        );
	        	
	        intent.putExtra(
	        	"azmah.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
	        	R.array.Audio66847_track_types
	        );
			
			intent.putExtra(
				"azmah.music.classic.PlaylistManager.extra.FILENAME", 
				"Audio66847_playlist.json"
			);
			
			// Asks the manager to write the expanded playlist to the same file that loadPlaylist
			// reads.
			intent.putExtra(
				"azmah.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
				true
			);
			
			startService(intent);	
			
			// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
			// PlaylistManagerReceiver.
			showProgress();
        } else {
        	// When the builder returns null, a toast is shown and the list is redrawn with the
        	// current playlist.
        	Toast.makeText(
     			this,
     			R.string.unable_to_expand_playlist,
     			Toast.LENGTH_LONG
     		).show(); 
        	
        	ListView listView = getListView();
        	
        	updateList(listView);
        }
    }
    
    final void setTrackTitle(String trackTitle) {
    	// statusText is updated even when the title view cannot be found, so the text still
    	// survives recreation.
    	statusText = trackTitle;
    	
    	if (trackTitleView == null) {
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
    	
    	if (trackTitleView != null) {
    		trackTitleView.setText(trackTitle);
    	}
    }
    
    /**
     * Returns the saved repeat mode.
     */
    final RepeatMode getRepeatMode() { 
    	RepeatMode repeatMode = null;
    	
    	SharedPreferences prefs = getSharedPreferences(
    		PREFERENCE_NAME,
    		MODE_PRIVATE
    	);
    	
    	if (prefs != null) {	
    		// Defaults to OFF when nothing is saved. A stored name that is not a RepeatMode makes
    		// valueOf throw.
    		String mode = prefs.getString(
    			REPEAT_MODE_PREFERENCE, 
    			RepeatMode.OFF.name()
    		);
    		
    		repeatMode = RepeatMode.valueOf(mode);
    	}
    	
    	// Enum.valueOf never returns null, so this fallback runs only when no preferences object
    	// was returned.
    	if (repeatMode == null) {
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
     * Returns the saved shuffle mode.
     */
    final ShuffleMode getPlaylistMode() {
    	ShuffleMode playlistMode = null;
    	
    	SharedPreferences prefs = getSharedPreferences(
    		PREFERENCE_NAME,
    		MODE_PRIVATE
    	);
    	
    	if (prefs != null) {    		
    		// Defaults to SEQUENTIAL when nothing is saved; valueOf throws on an unknown name.
    		String mode = prefs.getString(
    			PLAYLIST_MODE_PREFERENCE, 
    			ShuffleMode.SEQUENTIAL.name()
    		);
    		
    		playlistMode = ShuffleMode.valueOf(mode);
    	}
    	
    	// Reached only when no preferences object was returned, for the same reason as in
    	// getRepeatMode.
    	if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getShuffleMode();
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = ShuffleMode.SEQUENTIAL;
			}
		}
        
        return playlistMode;
    }
    
    /**
     * Saves the list's scroll position and the playlist's player state and current track index.
     */
    private void savePosition() {
    	ListView listView = getListView();
    	int firstVisiblePosition = listView.getFirstVisiblePosition();        
    	
    	View itemView = listView.getChildAt(0);    	
    	// The first child's top is its pixel offset within the list, and it is negative when the
    	// row is partly scrolled off. updateList passes it back to setSelectionFromTop.
    	int top = (itemView == null) ? 0 : itemView.getTop();
    	
        // Save the position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        
        if (prefs != null) {
	        SharedPreferences.Editor editor  = prefs.edit();	
	        
	        if (editor != null) {
		        editor.putInt(LIST_INDEX_PREFERENCE, firstVisiblePosition);
		        editor.putInt(LIST_TOP_PREFERENCE, top);
		        
		        // The player state and current index are stored only when a playlist exists. The
		        // list position is saved either way.
		        if (playlist != null) {
		        	editor.putString(PLAYER_STATE_PREFERENCE, playlist.getPlayerState().name());
		    		editor.putInt(CURRENT_TRACK_PREFERENCE, playlist.getCurrentIndex());	
		        }
		        
		        editor.commit();
	        }
        }
    }
    
    final boolean isPlayingPlaylist() {    	
    	// True only when the bound service's playlist is the same playlist as this activity's.
    	// Many controls act on the service only in that case.
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()); 
    }
    
    /**
     * Hides the playing indicator and shows the current time again.
     */
    private void stopProgressIndicator() {
    	if (timeBlinker != null && timeCurrentView != null) {
    		timeBlinker.stop();
    		timeCurrentView.setVisibility(View.VISIBLE);
    	}
    }

	/**
	 * Returns true if the device can make and receive phone calls, false otherwise.
	 */
	private boolean hasTelephony() {
		// Defaults to true when no TelephonyManager is returned. Only PHONE_TYPE_NONE counts as
		// having no telephony.
		boolean isEnabled = true;
		
		TelephonyManager telephonyManager = 
			(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				isEnabled = false;
			}
		}
		
		return isEnabled;
	}
    
    private Intent buildShareIntent() {    	
    	String desc = "";
    	
    	// A prepared service supplies the text: its now-playing title unless that is the no_track
    	// text, plus a shareable URI after a space.
    	if (audioService != null && audioService.isPrepared()) {
    		String title = audioService.getNowPlayingText();
    		
    		if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
    			desc = getString(R.string.listening_to, title);
    		}
    		
    		AudioItem item = audioService.getCurrentItem();
			
    		if (item != null && item.hasShareableUri()) {			
    			if (desc.length() > 0) {							
    				desc += " ";
    			}
    				
    			desc += item.getUri();
    		}	    			    
    	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
    		AudioItem item = playlist.getCurrentItem();
    		desc = describeItem(item);
    	}
    	
    	// When nothing else produced text, the app title is shared instead, for example "listening
    	// to" followed by the app's title.
    	if (desc.length() == 0) {
    		desc = getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeId));
    	}
    	
    	Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, desc);
        return intent;
    }
    
    private void showProgress() {    	
    	// The refresh menu item may not have been created yet. Set a flag so that we can show the 
    	// progress when it is first created.
    	if (refreshItem != null) {
    		refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		// Once the spinner is attached the pending flag is cleared, so onCreateOptionsMenu
    		// does not attach it again.
    		progressActive = false; 
    	} else {
    		progressActive = true;
    	}
    }
    
    private void resetSeekBar() {
    	if (seekBar == null) {
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	
    	if (seekBar != null) {
    		seekBar.setProgress(0);
    	}
    	
    	// Resets the label to "0:00" even when no seek bar is found.
    	setTimeCurrent("0:00");
    }
    
    final void hideProgress() {    	
    	if (refreshItem != null) {
			// Hide the animation.
			refreshItem.setActionView(null);
		}
    	
    	progressActive = false;
    }

    final void refreshSeekBar() {   	
    	// Always looked up again, because onStop clears the field and the controls can be
    	// recreated.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	
        if (seekBar != null) {
        	// The bar is enabled only while the service plays this playlist; otherwise the user
        	// cannot drag it.
        	if (audioService != null && isPlayingPlaylist()) {
        		seekBar.setEnabled(true);
        		
        		if (audioService.isPrepared()) {
        			// Use the track's duration as the maximum.
        			seekBar.setMax(audioService.getDuration());
        			
        			// The title is written only when the cached title view was cleared, as
        			// playTrack and onStop do.
        			if (trackTitleView == null) {
        				String trackTitle = audioService.getNowPlayingText();
        				setTrackTitle(trackTitle);
        			}
        			
        			int currentPosition = audioService.getCurrentPosition();

        			// A position of -1 shows as 0:00 with the bar at the start.
        			if (currentPosition != -1) {
        				// Set the seek bar to the current position.
    		    		seekBar.setProgress(currentPosition);
    		    		String current = TimeFormatter.format(currentPosition);
    		            setTimeCurrent(current);
    		    	} else {
    		    		seekBar.setProgress(0);
    		    		String current = "0:00";
    		            setTimeCurrent(current);
    		    	}
        			
        			int total = audioService.getDuration();
    		    	
    		        // A duration of -1 shows as 0:00.
    		        if (total != -1) {
    		    		String time = TimeFormatter.format(total);
    		    		setTimeTotal(time);
    		    	} else {
    		    		String time = "0:00";
    		    		setTimeTotal(time);
    		    	}
    		    	
    		    	// positionUpdater is scheduled once, one second ahead, and only while the
    		    	// service is playing.
    		    	if (audioService.isPlaying()) {
    			    	seekBar.postDelayed(positionUpdater, 1000);	
    		    	}
        		} else {
        			seekBar.setProgress(0);
        		}
    	        
    			// Update the audio service when they move the slider.
    			seekBar.setOnSeekBarChangeListener(new SeekListener3(this));
    	    	
    	    	updatePlayPause(audioService.isPlaying());
        	} else {
        		seekBar.setEnabled(false);
        	}
        }
    }
    
    final void savePlaylist() {
    	Intent intent = new Intent(
    		"azmah.music.classic.Audio66847.PlaylistManager.action.SAVE", 
    		null, 
    		Audio66847.this,
    		Audio66847_PlaylistManager.class
    	);
    	
		intent.putExtra(
			"azmah.music.classic.PlaylistManager.extra.FILENAME", 
			"Audio66847_playlist.json"
		);
		
		// The playlist is stored statically before the service starts, so the manager can read it
		// when it handles SAVE.
		Audio66847_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);	
    }
    
    /**
     * Shows the playing indicator.
     */
    void startProgressIndicator() {
    	if (timeBlinker != null) {
    		timeBlinker.start();
    	}
    }
    
    void updateModeIndicators() {
    	updateShuffleIndicator(getPlaylistMode());
    	updateRepeatIndicator(getRepeatMode());
    }
     
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
	
    @Override
	public void onBackPressed() { 
    	// ActivityTracker sees the back press before the default handling finishes the activity.
    	ActivityTracker.onBackPressed(this);
    	super.onBackPressed();
	}
    
    @Override
    public void onClick(View view) {
    	Intent intent;
    	
    	if (view != null) {
	    	int id = view.getId();
	    	
	    	if (id == R.id.play) {
	    		// Play hands this playlist to the service and resumes from its current index, or
	    		// from 0 when there is no playlist.
	    		if (audioService != null) {
		    		audioService.setPlaylist(playlist);
		    		audioService.refreshPlaylist();
		    		
		    		intent = new Intent(
		    			audioService.getPlayAction(), 
		    			null, 
		    			this,
		    			audioService.getClass()
		    		);
		    		
		    		int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
		    		intent.putExtra("azmah.music.classic.extra.TRACK_INDEX", trackIndex);	   
		    		// The same PLAYER_TYPE value that onStart puts in its bind intent.
		    		intent.putExtra("azmah.music.classic.extra.PLAYER_TYPE", 0);
		    		startService(intent);
	    		} 
	    	} else if (id == R.id.pause) {
	    		if (audioService != null) {
	    			intent = new Intent(
		    			audioService.getPauseAction(), 
		    			null, 
		    			this,
		    			audioService.getClass()
		    		);	    			
	    			
	    			startService(intent);
	    		}
	    	} else if (id == R.id.stop) {
	    		if (audioService != null) {
	    			intent = new Intent(
		    			audioService.getStopAction(), 
		    			null, 
		    			this,
		    			audioService.getClass()
		    		);	    			
	    			
	    			startService(intent);     
	    		}	        
	    	} else if (id == R.id.prev) {
	    		// When the service plays this playlist, it moves to the previous track itself.
	    		// Otherwise only the local cursor moves and the rows are redrawn.
	    		if (isPlayingPlaylist()) {
		    		intent = new Intent(
		    			audioService.getPreviousAction(), 
		    			null, 
		    			this,
		    			audioService.getClass()
		    		);	               
		    		startService(intent);
	    		} else {
	    			// Only update the current player's position.
	    			if (playlist != null) {
	    				playlist.previous();
	    				BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
	    				
	    				if (listAdapter != null) {
	    					listAdapter.notifyDataSetChanged();
	    				}
	    			} else {
	    				Toast.makeText(
	    					this,
	    					R.string.error_no_playlist,
	    					Toast.LENGTH_LONG
	    				).show();
	    			}
	    		}		        
	    	} else if (id == R.id.next) {
	    		// Same split as previous: the service advances when it plays this playlist;
	    		// otherwise the local playlist steps forward as a manual advance.
	    		if (isPlayingPlaylist()) {
		    		intent = new Intent(
		    			audioService.getNextAction(), 
		    			null, 
		    			this,
		    			audioService.getClass()
		    		);
		    		
		    		startService(intent);
	    		} else {
	    			// Only update the current player's position.
	    			if (playlist != null) {
	    				playlist.next(AdvanceReason.MANUAL);
	    				BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
	    				
	    				if (listAdapter != null) {
	    					listAdapter.notifyDataSetChanged();
	    				}
	    			} else {
	    				Toast.makeText(
	    					this,
	    					R.string.error_no_playlist,
	    					Toast.LENGTH_LONG
	    				).show();
	    			}
	    		}
	    	} else if (id == R.id.indicator_shuffle_box) {
	    		// Tapping the indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
	    		// with the new state.
	    		if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
	    			setShuffleMode(
	    				ShuffleMode.SHUFFLE, 
	    				getString(R.string.audio_shuffle_is_on)
	    			);	
	    		} else {
	    			setShuffleMode(
	    				ShuffleMode.SEQUENTIAL, 
	    				getString(R.string.audio_shuffle_is_off)
	    			);
	    		} 
	    	} else if (id == R.id.indicator_repeat_box) {
	    		RepeatMode repeatMode = getRepeatMode();
	    		
	    		// Cycle through repeat mode choices.
	    		switch (repeatMode) {
	    			case OFF:
	    				setRepeatMode(
	    					RepeatMode.ONE_TRACK, 
	    					getString(R.string.repeating_current_song)
	    				);
	    				break;
	    			case ONE_TRACK:
	    				setRepeatMode(
	    					RepeatMode.ALL_TRACKS, 
	    					getString(R.string.repeating_all_songs)
	    				);
	    				break;
	    			case ALL_TRACKS:
	    				setRepeatMode(
	    					RepeatMode.OFF, 
	    					getString(R.string.repeat_is_off)
	    				);
	    				break;
	    			default:
	    				break;
	    		}
	    	}
    	}
    }
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
    	int index;
    	
    	boolean handled;
    	
    	// onCreateContextMenu uses the row's list position as the item id, so listOffset turns it
    	// back into a playlist index. For example, a position of 3 with an offset of 10 acts on
    	// playlist item 13.
    	if (item.getItemId() != -1) {	
    		// Get the item position within the full playlist.
    		index = listOffset + item.getItemId();
    		
    		handled = true;
            
    		// The group id chosen when the menu was built selects the action.
    		switch (item.getGroupId()) {
    			case new_ringtone_menu_item:
    				if (ringtoneEnabled) {
    					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
    				}
    				
    				break;
    				
    			case new_notification_menu_item:
    				if (notificationEnabled) {
    					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
    				}
    				
    				break;
    				
    			case new_alarm_menu_item:
    				if (alarmEnabled) {
    					setRingtone(index, RingtoneManager.TYPE_ALARM);
    				}
    				
    				break;
    				
    			// Shares a description of the chosen item, not of the track that is playing.
    			case share_menu_item:
    				if (shareEnabled) {
	    				Intent shareIntent = null;
	    				
	    				if (playlist != null) {				
		    				AudioItem audioItem = playlist.getItem(index);
		    				
		    				if (audioItem != null) {			
			    				String desc = describeItem(audioItem);
			    							    			
				    			// describeItem returns an empty string when there is nothing to
				    			// describe, and the app title is shared instead.
				    			if (desc.length() == 0) {
				    				desc = getString(
				    					R.string.listening_to, 
				    					ActivityHelper.getAppTitle(this, themeId)
				    				);
				    			}
				    			
				    			shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			                    shareIntent.setType("text/plain");
			                    shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
			    			} else {
			    				Toast.makeText(
			    					this,
			    					R.string.error_could_not_get_selected_item,
			    					Toast.LENGTH_LONG
			    				).show();
			    			}
	    				} else {
	    					Toast.makeText(
	         					this,
	         					R.string.error_no_playlist,
	         					Toast.LENGTH_LONG
	         				).show();
	    				}
		    			
		    			if (shareIntent != null) {
		    				startActivity(shareIntent);	
		    			}
    				}
    				
    				break;
    				
    			case track_info_menu_item:
    				if (playlist != null) {
    					AudioItem audioItem = playlist.getItem(index);
    				
    					if (audioItem != null) {
    						audioItem.getType().isLiveStream();
    						// onPrepareDialog reads pendingItem when the progress dialog is shown
    						// and starts the fetch.
    						pendingItem = audioItem;
    						showDialog(PROGRESS_DIALOG_ID);
    					}
    				}
    				
    				break;
    				
    			// Caching and downloading differ only in the last downloadFile argument and the
    			// AUTOPLAY extra, true here and false for a download. Live streams and items that
    			// are not downloadable are ignored.
    			case cache_menu_item:
    				if (playlist != null) {
    					Intent cacheIntent;
    					AudioItem audioItem = playlist.getItem(index);
	    				
	    				if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {   
		    				// With the cache service bound it is called directly. Otherwise
		    				// AudioCacheService is started with an intent carrying the URI.
		    				if (cacheService != null) {
		    					cacheService.downloadFile(audioItem.getUri(), false, true);
		    				} else {
		    					cacheIntent = new Intent(
		    						"azmah.music.classic.AudioCache.action.DOWNLOAD",
		    						null,
		    						getApplicationContext(),
		    						AudioCacheService.class
		    					);
		    					
		    					cacheIntent.putExtra(
		    						"azmah.music.classic.extra.FROM_URI", 
		    						audioItem.getUri()
		    					);
		    					
		    					cacheIntent.putExtra(
		    						"azmah.music.classic.extra.AUTOPLAY",
		    						true
		    					);
		    					
		    					startService(cacheIntent);
		    				}	    						
	    				}	    						
    				}
    				
    				break;
    				
    			// Same as caching, but with the last downloadFile argument and AUTOPLAY set to
    			// false.
    			case download_menu_item:
    				if (playlist != null) {
    					Intent cacheIntent;
    					AudioItem audioItem = playlist.getItem(index);
	    				
	    				if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {   
		    				if (cacheService != null) {
		    					cacheService.downloadFile(audioItem.getUri(), false, false);
		    				} else {
		    					cacheIntent = new Intent(
		    						"azmah.music.classic.AudioCache.action.DOWNLOAD",
		    						null,
		    						getApplicationContext(),
		    						AudioCacheService.class
		    					);
		    					
		    					cacheIntent.putExtra(
		    						"azmah.music.classic.extra.FROM_URI", 
		    						audioItem.getUri()
		    					);
		    					
		    					cacheIntent.putExtra(
		    						"azmah.music.classic.extra.AUTOPLAY",
		    						false
		    					);
		    					
		    					startService(cacheIntent);
		    				}	    						
	    				}	    						
    				}
    				
    				break;
    				
    			// Needs both a playlist and a bound cache service; otherwise nothing happens.
    			case reset_download_menu_item:
    				if (playlist != null && cacheService != null) {
    					AudioItem audioItem = playlist.getItem(index);
    					
    					if (audioItem != null) {
    						cacheService.cancelDownload(audioItem.getUri());
    					}
    				}
    			
    				break;
    				
    			// Both play entries start the chosen track through playTrack.
    			case play_now_menu_item:
    				playTrack(index);
    				break;
    				
    			case play_menu_item:
    				playTrack(index);
    				break;
    				
    			// Pause is sent only when the chosen row is the current track of the playlist the
    			// service is playing.
    			case pause_menu_item:    	
    				if (audioService != null && 
	    				playlist != null &&
	    				playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
    					
			    		audioService.refreshPlaylist();
			    		audioService.setResumePending(false);
			    		
    					Intent intent = new Intent(
    	    	    		audioService.getPauseAction(), 
    	    	    		null, 
    	    	    		this,
    	    	    		audioService.getClass()
    	    	    	);
    					
    	    			startService(intent);
    				}
					
    				break;
    				
    			case stop_menu_item:        				
    				// Stop uses the same rule as pause: the chosen row must be the current track
    				// of the playing playlist.
    				if (audioService != null && 
    					playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
	    				audioService.refreshPlaylist();
			    		audioService.setResumePending(false);
			    		
	    				Intent intent = new Intent(
	    					audioService.getStopAction(), 
	    					null, 
	    					this,
	    					audioService.getClass()
	    	        	);
	    				
		    	        startService(intent);
    				}
    				
    				break;
    				
    			case reset_playing_menu_item:
    				if (audioService != null && playlist != null) {
    					boolean reset = false;
    					
			    		// On the current track the service also seeks to 0, and the cache entry's
			    		// value is set to 0 either way. Without a cache service, only the current
			    		// track can be reset.
			    		if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index)) {
							
							audioService.refreshPlaylist();
				    		audioService.setResumePending(false);
				    		audioService.seekTo(0);
				    		
				    		if (cacheService != null) {	
				    			String url = playlist.getItemUri(index);
				    			cacheService.setItemValue(url, 0); 
				    		}
				    		
				    		reset = true;
			    		} else if (cacheService != null) {
			    			String url = playlist.getItemUri(index);
			    			cacheService.setItemValue(url, 0); 
				    		
				    		reset = true;
			    		}
			    		
			    		// The rows are redrawn only when something was reset.
			    		if (reset) {
		    				BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
		    				
		    				if (listAdapter != null) {
		    					listAdapter.notifyDataSetChanged();
		    				}
			    		}
    				}
    				
    				break;
    				
    			case delete_menu_item:
    				if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						
						if (audioItem != null) {
			    			// Deletes the cached file directly, or by starting AudioCacheService
			    			// with a DELETE intent when it is not bound.
			    			if (cacheService != null) {
    	    					cacheService.deleteItem(audioItem.getUri());
    	    				} else {
    	    					Intent cacheIntent = new Intent(
    	    						"azmah.music.classic.AudioCache.action.DELETE",
    	    						null,
    	    						getApplicationContext(),
    	    						AudioCacheService.class
    	    					);
    	    					
    	    					cacheIntent.putExtra(
    	        						"azmah.music.classic.extra.FROM_URI", 
    	        						audioItem.getUri()
    	        					);
    	    					
    	    					startService(cacheIntent);
    	    				}
						}
    				}
    				
    				break;
    			default:
    				// Unknown groups go to the superclass, which reports whether it handled them.
    				handled = super.onContextItemSelected(item);
    		}
    	} else {
    		// The menu item has no id, so it can't be a track. Don't try to handle it.
    		handled = super.onContextItemSelected(item);
    	}
        
        return handled;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.audio_list);
    	
    	// The stub is replaced by the music_controls layout. NO_ID keeps the stub's id off the
    	// inflated view.
    	ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    	
    	if (stub != null) {
    		stub.setLayoutResource(R.layout.music_controls);
    		stub.setInflatedId(View.NO_ID);
    	    View inflated = stub.inflate();
    	    
    	    if (inflated == null) {
    	    	stub.setVisibility(View.GONE);
    	    } else {
				TextView textView = (TextView)inflated.findViewById(R.id.track_title);
	    	    
				if (textView != null) {
					try {
						// The track title is shown in light gray. If the color string cannot be
						// parsed, the theme color is kept.
						int color = Color.parseColor("#bebebe");
						textView.setTextColor(color);
					} catch (IllegalArgumentException x) {
						// Keep the default color.
					}
				}
    	    }
    	}
    	
    	// Set up the buttons for controlling the music.
        if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	
    	if (playButton != null) {
    		playButton.setOnClickListener(this);
    	}
    	
    	if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	
    	if (pauseButton != null) {
    		pauseButton.setOnClickListener(this);	
    	}
    	
    	ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
    	
    	if (imageButton != null) {
    		imageButton.setOnClickListener(this);
    	}
    	
    	imageButton = (ImageButton)findViewById(R.id.next);
    	
        if (imageButton != null) {
        	imageButton.setOnClickListener(this);
        }
        
        View view = (View)findViewById(R.id.indicator_shuffle_box);
        
        if (view != null) {
        	view.setOnClickListener(this);
        }
        
        view = (View)findViewById(R.id.indicator_repeat_box);
        
        if (view != null) {
        	view.setOnClickListener(this);
        }
        
        // The theme is resolved only while themeId is still -1.
        int themeId = this.themeId;
        
        if (themeId == -1) {
        	this.themeId = themeId = ActivityHelper.getThemeId(this);
        }
        
        ActionBar actionBar = getSupportActionBar();
        
        if (actionBar != null) {
	        ActivityHelper.setupActionBar(
	        	actionBar, 
	        	false,
        		themeResolver.getThemeResource(this, "classic"));
	        
            ActivityHelper.applyTheme(this, actionBar, themeId);
        }    
                          
        ListView listView = getListView();
               
        // A long press on a row opens the menu built by onCreateContextMenu.
        registerForContextMenu(listView);
        
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        
        if (backgroundImage != null) {
        	ImageLoader.loadImage(
    			backgroundImage, 
    			this.getResources(), 
    			R.drawable.audio66847_background_image
    		);
        }
        
        // True if the track info dialog was showing or being prepared.
        boolean restoringTrackInfo;
        
	    // Recreation restores the track-info fields, status text, progress flags and expandability
	    // before the playlist decides how to load.
	    if (savedInstanceState != null) {	
	    	// Restore variables from saved instance state.	     
        	showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
	    	lastHtml = savedInstanceState.getString(LAST_BAD7_HTML);
	    	pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
	    	
	    	// Track info counts as being restored when a fetch was pending or the dialog was
	    	// showing.
	    	restoringTrackInfo = pendingItem != null ? true : showingTrackInfo;
	    	
	    	trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
	    	trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
	    	trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
	    	trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
	    	trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
	    	trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
	    	trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
	    	statusText = savedInstanceState.getString(STATUS_TEXT);

	    	if (statusText != null) {
	    		setTrackTitle(statusText);
	    	}
	    	
	    	progressActive = savedInstanceState.getBoolean(PROGRESS_VISIBLE);	 
	    	this.refreshAction = savedInstanceState.getBoolean(REFRESH_ACTION_VISIBLE);
	    	playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
	    } else {
	    	restoringTrackInfo = false;
	    }
	    
	    this.needsRefresh = false;
	    
        // When the manager is already loading or expanding, no new request is made, and the
        // pending broadcast supplies the playlist.
        if (!Audio66847_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
        		this, 
        		R.array.Audio66847_track_types,
        		R.array.Audio66847_track_files);
        	
	        if (playlistExpandable) {	 	        	
	        	// Attempt to load a saved playlist.
	        	refreshAction = true;
	        	
	        	// Always load if the track info is being shown.
	        	long maxAgeMillis = 0;
	        	
	        	// 24 * 60 * 60 * 1000 is 86,400,000 ms, so a saved playlist older than one day is
	        	// not used. The default of 0 applies while track info is involved.
	        	if (!showingTrackInfo && !restoringTrackInfo) {	        		
		        	maxAgeMillis = 24 * 60 * 60 * 1000;
	        	} 
		                
	        	loadPlaylist(maxAgeMillis);
	        } else {	        	
	        	// We can populate the playlist immediately.
	        	playlist = new PlaylistBuilder(this)
		    		.setId("Audio66847/playlist_483263_499528_66847")
	        		.addTracks(
        				this,
        	    		R.array.Audio66847_track_files, 
        	    		R.array.Audio66847_track_titles, 
        	    		R.array.Audio66847_track_descriptions, 
        	    		R.array.Audio66847_track_types
	        		)
	        		.setExpandMode(ExpandMode.AUTOMATIC)
	        		.setShuffleMode(getPlaylistMode())
	        		.setRepeatMode(getRepeatMode())
	        		.setOwnerClassName(getClass().getName())
	        		.build();
	        	          
	            // Display the playlist.         
	            updateList(listView);
	        }
		} else {
			// After recreation the saved expandability is kept; a fresh start computes it again
			// and shows the refresh action only when expansion applies.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
	        		this, 
	        		R.array.Audio66847_track_types,
	        		R.array.Audio66847_track_files
	        	);
				
	        	refreshAction = playlistExpandable;
			}
			
        	// The spinner reappears if an expansion started before this instance was created.
        	if (Audio66847_PlaylistManager.isExpanding(this)) {
        		showProgress();
        	}
		}
		
        // When the user hits the volume keys, adjust the music instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        ActivityTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));    
        
		WindowHelper.configureWindow(this);
		
	    WindowManager windowManager = 
	    	(WindowManager)getSystemService(Context.WINDOW_SERVICE);
	    	
	    // The rotation is read once, at creation.
	    Display display = windowManager.getDefaultDisplay();
	    	
	    if (display != null) { 		
	    	// Save our display orientation.
	    	displayRotation = display.getRotation();
	    }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        
        // The cast assumes the menu comes from the list view's adapter rows, which
        // registerForContextMenu in onCreate arranges.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        
        // Get the item position within the full playlist.
        int index = info.position + listOffset;
        
        // No entries are added when there is no playlist or the row is outside it.
        if (playlist != null && playlist.isValidIndex(index)) {
	        // Set the menu header.
	        AudioItem item = playlist.getItem(index);
	        
	        if (item != null) {
	        	menu.setHeaderTitle(item.getTitle());
	        	
				// Every entry uses the row's list position as its item id; onContextItemSelected
				// adds listOffset to get the playlist index back.
				menu.add(
					track_info_menu_item, 
					info.position, 
					Menu.NONE, 
					R.string.audio_context_menu_track_info
				);
	        } else {
	        	menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
	        
	        // The ringtone entry is offered only on devices with telephony, matching the check in
	        // setRingtone.
	        if (ringtoneEnabled && hasTelephony()) {
				menu.add(
					new_ringtone_menu_item, 
					info.position, 
					Menu.NONE, 
					R.string.audio_context_menu_ringtone
				);
			}
		
			if (notificationEnabled) {
				menu.add(
					new_notification_menu_item, 
					info.position, 
					Menu.NONE, 
					R.string.audio_context_menu_notification_sound
				);
			}
		
			if (alarmEnabled) {
				menu.add(
					new_alarm_menu_item, 
					info.position, 
					Menu.NONE, 
					R.string.audio_context_menu_alarm_sound
				);
			}
        
	        if (shareEnabled) {
				menu.add(
					share_menu_item, 
					info.position, 
					Menu.NONE, 
					R.string.audio_context_menu_share
				);
	        }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;   	
    	
    	switch(id) {    	
	    	case NETWORK_DIALOG_ID:
	    		dialog = DialogFactory.createDefaultDialog(this);
	    		break;
	    		
	    	case TRACK_INFO_DIALOG_ID:
	    		// The view is kept in a field so that onPrepareDialog can fill it each time the
	    		// dialog is shown.
	    		trackInfoView = LayoutInflater.from(this)
	    			.inflate(R.layout.audio_track_info, null);
		    		
	    		dialog = new AlertDialog.Builder(this)
		    		.setTitle(R.string.track_info_dialog_title)
		    		.setView(trackInfoView)
		    		.setPositiveButton(
		    			android.R.string.ok, 
		    			new TrackInfoOkListener3(this)
		    		) 
		    		.setOnCancelListener(new TrackInfoCancelListener3(this))
		    		.create();
		    	
	    		break;
	    		
	    	// An indeterminate spinner is shown while onPrepareDialog fetches metadata for
	    	// pendingItem.
	    	case PROGRESS_DIALOG_ID:
	    		ProgressDialog progressDialog = new ProgressDialog(this);
	    		dialog = progressDialog;   	
	    		progressDialog.setMessage(getString(R.string.getting_track_info));
	    		progressDialog.setIndeterminate(true);
	    		// Cancelling the progress dialog goes through ProgressCancelListener66847.
	    		progressDialog.setOnCancelListener(new ProgressCancelListener66847(this));  	
	    		
	    		break;
	    	
	    	default:
	    		dialog = super.onCreateDialog(id);	    
	    		break;
    	}  	
    	
    	return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu); 
        
        if (shareMenuEnabled) {
	        MenuItem menuItem = menu.findItem(R.id.share);
	        
	        if (menuItem != null) {
	        	// The share intent is built when the menu is created, so it describes the playback
	        	// state at that moment.
	        	ShareActionProvider shareActionProvider =
	        		(ShareActionProvider)menuItem.getActionProvider();
	        	
	        	if (shareActionProvider != null) {
	        		shareActionProvider.setShareHistoryFileName("share_history.xml");
	        		Intent shareIntent = buildShareIntent();
	        		shareActionProvider.setShareIntent(shareIntent);
	        	}
	        }
        } else {
        	menu.removeItem(R.id.share);
        }    
       
        inflater.inflate(R.menu.default_options_menu, menu); 
        
        // Enable the action bar's refresh item.
        if (refreshAction) {	        
        	// When a spinner was requested before the menu existed, it is attached now.
        	refreshItem = menu.findItem(R.id.refresh);
	        
	        if (progressActive) {
	        	showProgress();
	        }
        } else {
        	// Clearing the field makes showProgress and hideProgress skip the removed item.
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }
       
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onDestroy() {
    	ActivityTracker.onDestroy(this);
        super.onDestroy();
            
        AudioService service = audioService;
	    
        // Shut down our tasks.
        if (pendingTask != null) {
        	// Cancelling with true allows the running task to be interrupted, and clearing the
        	// field stops later code from using it.
        	pendingTask.cancel(true);
        	pendingTask = null;
        }
	    
    	pendingItem = null;
	    
	    audioService = null;
	    
	    // The image's drawables are released when the activity ends.
	    if (backgroundImage != null) {
	    	backgroundImage.setImageDrawable(null);
	    	backgroundImage.setBackgroundDrawable(null);
	    	backgroundImage = null;
	    }
    }
    
    @Override
    protected void onListItemClick (ListView list, View view, int position, long id) {
    	// The list position is turned into a playlist index; a negative index starts nothing.
    	int index = listOffset + position;
    	
    	if (index >= 0) {
    		playTrack(index);
    	}
    	
    	// Let super handle the event.
    	super.onListItemClick(list, view, position, id);
    } 
        
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean actionBarSelected = false;
    	
    	// Handle item selection
        switch (item.getItemId()) {   	
	        case R.id.stop:
	        	actionBarSelected = true;
	        	
	        	if (audioService != null) {
	        		Intent intent = new Intent(
						audioService.getStopAction(), 
						null, 
						this,
						audioService.getClass()
					);
		        	
					startService(intent);   
	        	}
	        	
				break;
	        case R.id.refresh:
	        	actionBarSelected = true;
	        	
	        	// The scroll position is saved before expansion, so updateList can restore it when
	        	// the expanded playlist arrives.
	        	savePosition();
	    		expandPlaylist();
	    		break;	    	
	        case R.id.share:
	        	actionBarSelected = true;
	        	startActivity(buildShareIntent());
	        	break;
	        case R.id.shuffle_mode_on:
	    		// The shuffle and repeat items return false, so ActivityHelper and the superclass
	    		// also see them. A repeat item returns true only when a playlist exists.
	    		actionBarSelected = false;
	    		setShuffleMode(ShuffleMode.SHUFFLE, null);
	    		break;
	    	case R.id.shuffle_mode_off:
	    		actionBarSelected = false;
	    		setShuffleMode(ShuffleMode.SEQUENTIAL, null);
	    		break;
	    	case R.id.repeat_mode_off:
	    		actionBarSelected = false;
	    		
	    		if (playlist != null) {
	    			setRepeatMode(RepeatMode.OFF, null);
	    			actionBarSelected = true;
	    		}
	    		
	    		break;
	    	case R.id.repeat_mode_single:
	    		actionBarSelected = false;
	    		
	    		if (playlist != null) {
	    			setRepeatMode(RepeatMode.ONE_TRACK, null);
	    			actionBarSelected = true;
	    		}
	    		
	    		break;
	    	case R.id.repeat_mode_all:
	    		actionBarSelected = false;
	    		
	    		if (playlist != null) {
	    			setRepeatMode(RepeatMode.ALL_TRACKS, null);
	    			actionBarSelected = true;
	    		}
	    		
	    		break;
	    	case R.id.goto_current_track:
	    		// Scrolls to the service's current track, converted to a list position with
	    		// listOffset. Without a current track of this playlist, a toast is shown instead.
	    		if (isPlayingPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
	    			getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - listOffset);
	    			actionBarSelected = true;
	    			break;
	    		}
	    		Toast.makeText(
					this,
					R.string.no_current_track,
					Toast.LENGTH_LONG
				).show();
	    		
	    		actionBarSelected = true;
	    		break;
	    	default:
	    		actionBarSelected = false;
	    		break;
        } 
      
        // Items this method did not claim go to ActivityHelper first and then to the superclass.
        return actionBarSelected
        	|| ActivityHelper.handleOptionsItemSelected(this, item)
        	|| super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPause() {
    	ActivityTracker.onPause(this);
    	super.onPause();  
    	    		
	    // Save our position.
	    savePosition();
		
	    // Cleared so that a later stop is not mistaken for a configuration change.
	    retainingConfig = false;
    }
      
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    	
	    switch(id) {
	    	case TRACK_INFO_DIALOG_ID:
	    		// Each of the five sections shows its heading, divider and text only when its
	    		// string is non-empty, so fields that were blanked or are missing leave no empty
	    		// rows.
	    		if (showingTrackInfo && trackInfoView != null) {
	    			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
	    			
	    			if (textView != null) {
		    			// An empty title shows the track_has_no_title text instead of leaving the
		    			// row blank.
		    			if (trackTitle != null && trackTitle.length() > 0) {
		    				textView.setText(trackTitle);
		    			} else {
		    				textView.setText(getString(R.string.track_has_no_title));
		    			}
	    			}
	    			
	    			View headingView = (View)trackInfoView.findViewById(R.id.artist_heading);
	    			View lineView = (View)trackInfoView.findViewById(R.id.artist_line);
	    			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
	    			
	    			if (trackArtist != null && trackArtist.length() > 0) {
	    				if (headingView != null) {
	    					headingView.setVisibility(View.VISIBLE);
	    				}
	    				
	    				if (lineView != null) {
	    					lineView.setVisibility(View.VISIBLE);
	    				}
	    				
	    				if (textView != null) {
		    				textView.setText(trackArtist);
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
	    			
	    			headingView = (View)trackInfoView.findViewById(R.id.album_heading);
	    			lineView = (View)trackInfoView.findViewById(R.id.album_line);
	    			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
	    			
	    			if (trackAlbum != null && trackAlbum.length() > 0) {
	    				if (headingView != null) {
	    					headingView.setVisibility(View.VISIBLE);
	    				}
	    				
	    				if (lineView != null) {
	    					lineView.setVisibility(View.VISIBLE);
	    				}
	    				
	    				if (textView != null) {
		    				textView.setText(trackAlbum);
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
	    			
	    			headingView = (View)trackInfoView.findViewById(R.id.year_heading);
	    			lineView = (View)trackInfoView.findViewById(R.id.year_line);
	    			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
	    			
	    			if (trackYear != null && trackYear.length() > 0) {
	    				if (headingView != null) {
	    					headingView.setVisibility(View.VISIBLE);
	    				}
	    				
	    				if (lineView != null) {
	    					lineView.setVisibility(View.VISIBLE);
	    				}
	    				
	    				if (textView != null) {
		    				textView.setText(trackYear);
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
	    			
	    			headingView = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
	    			lineView = (View)trackInfoView.findViewById(R.id.shoutcast_line);
	    			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	    			
	    			if (trackShoutcast != null && trackShoutcast.length() > 0) {
	    				if (headingView != null) {
	    					headingView.setVisibility(View.VISIBLE);
	    				}
	    				
	    				if (lineView != null) {
	    					lineView.setVisibility(View.VISIBLE);
	    				}
	    				
	    				if (textView != null) {
		    				textView.setText(trackShoutcast);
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
	    			
	    			headingView = (View)trackInfoView.findViewById(R.id.description_heading);
	    			lineView = (View)trackInfoView.findViewById(R.id.description_line);
	    			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
	    			
	    			if (trackDescription != null && trackDescription.length() > 0) {
	    				if (headingView != null) {
	    					headingView.setVisibility(View.VISIBLE);
	    				}
	    				
	    				if (lineView != null) {
	    					lineView.setVisibility(View.VISIBLE);
	    				}
	    				
	    				if (textView != null) {
		    				textView.setText(trackDescription);
		    				textView.setVisibility(View.VISIBLE);
		    				
		    				// Scroll to the same Y position as before.
			    			ScrollView scrollView = 
		    					(ScrollView)trackInfoView.findViewById(R.id.scrollview);
			    			
			    			if (scrollView != null) {	    			
				    		    // The scroll is posted so that it runs after the dialog has laid
				    		    // out its text.
				    		    scrollView.post(
				    		    	new ScrollRunnable66847(this, scrollView)
								);	   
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
	    		
	    		break;
	    	case PROGRESS_DIALOG_ID:
	    		AudioItem item = pendingItem;
	    		
	    		if (item != null) {   				
					// A live stream is fetched only when its URI differs from lastHtml. Otherwise
					// empty metadata is posted at once and only the title and description are
					// shown.
					if (item.getType().isLiveStream()) {
						if (isNewHtml(item.getUri())) {
							pendingItem = item;
							
							StreamMetadataListener66847 listener = 
								new StreamMetadataListener66847(this, item);
							
							MetadataTask2 task = new MetadataTask2(listener);
							pendingTask = task;
							task.execute(item.getUri());
						} else {
							postMetadata(item, StreamMetadata.empty());
						} 
	    			} else {
	    				pendingItem = item;
	    				
	    				FileMetadataListener66847 listener =
	    					new FileMetadataListener66847(this, item);
	    		    
	    				// Asset files are opened relative to the playlist's folder, for example
	    				// folder "music" and URI "a.mp3" open "music/a.mp3".
	    				if (item.isAsset()) {
	    					// The file is stored in the app's assets.
	    					MetadataLoader task = new MetadataLoader(listener);
	    					pendingTask = task;
	    					
	    					try {
	    						String file = item.getUri();
	    						String folder = playlist != null ? playlist.getFolder() : null;
	    						
	    						if (folder != null && !"".equals(folder)) {
	    							file = folder + "/" + file;
	    						}
	    						
	    			    		task.execute(getAssets().openFd(file));
	        		    	} catch (IOException x) {
	        		    		x.printStackTrace();		    			
	        		    		// The task didn't execute, so reset the reference variables.
	    		    			pendingTask = null;
	    						pendingItem = null;
	    		    			
	    						if (mainHandler != null) {
	    							mainHandler.post(new ErrorRunnable(this, item));
	    						}
	    					}
	    				} else {
	    					// Any other file is read by AudioFileLoader from its URI.
	    					AudioFileLoader task = new AudioFileLoader(listener);
	    					pendingTask = task;
	    					task.execute(item.getUri());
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
    
    /**
     * Checks the current shuffle and repeat modes in the menu. This is invoked every time the
     * menu is about to be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {	
    	MenuItem item = menu.findItem(R.id.shuffle_mode);
    	
    	if (item != null) {
    		SubMenu subMenu = item.getSubMenu();
    		
    		if (subMenu != null) {
    			ShuffleMode mode = getPlaylistMode();    			
    			int itemId;
    			
    			// Checks the submenu entry that matches the saved shuffle mode, so the menu
    			// reflects changes made through the indicators.
    			if (mode == ShuffleMode.SEQUENTIAL) {
    				itemId = R.id.shuffle_mode_off;
    			} else {
    				itemId = R.id.shuffle_mode_on;
    			}
    			
    			item = subMenu.findItem(itemId);
    			
    			if (item != null) {
    				item.setChecked(true);
    			}
    		}
    	}
    	
    	item = menu.findItem(R.id.repeat_mode);
    	
    	if (item != null) {
    		SubMenu subMenu = item.getSubMenu();
    		
    		if (subMenu != null) {
    			RepeatMode mode = getRepeatMode();    			
    			int itemId;
    			
    			// Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
    			switch(mode) {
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
    			
    			item = subMenu.findItem(itemId);
    			
    			if (item != null) {
    				item.setChecked(true);
    			}
    		}
    	}
    	
    	return super.onPrepareOptionsMenu(menu);
    }
  
    @Override
    protected void onRestart() {  	
        super.onRestart();
        
        // Only expandable playlists are refreshed. EXPANDED expands again, SAVED reloads with the
        // one-day limit, and any other status does nothing.
        if (playlistExpandable) {
        	ActivityTracker.onRestart();
        
        	PlaylistStatus status = Audio66847_PlaylistManager.getPlaylistStatus(this);
        	
        	if (status == PlaylistStatus.EXPANDED) {
        		expandPlaylist();
        	} else if (status == PlaylistStatus.SAVED) {
        		loadPlaylist(24 * 60 * 60 * 1000);
        	}
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle state) {
    	super.onRestoreInstanceState(state);
    	// The list state is kept and applied in onResume, where the list view is restored from it.
    	listState = state.getParcelable("listState");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
  
        // Restore the list state saved in onSaveInstanceState.
        if (listState != null) {
        	getListView().onRestoreInstanceState(listState);
        	listState = null;
        }
        
       	ActivityTracker.onResume(this);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
    	// Marks the coming stop as a configuration change; onPause clears the mark.
    	retainingConfig = true;
    	return super.onRetainNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        
        // The list state is also kept in the field, so onResume can apply it if the activity
        // resumes without being recreated.
        listState = getListView().onSaveInstanceState();
        state.putParcelable("listState", listState);
        
        // pendingItem is saved only while a fetch is in progress; onCreate uses its presence to
        // force the playlist load.
        if (pendingItem != null) {
        	state.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        
        state.putString(LAST_BAD7_HTML, lastHtml);
        
        state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        
        // The dialog's scroll offset is captured only while it is showing and its scroll view
        // exists.
        if (showingTrackInfo && trackInfoView != null) {
	        View scrollView = trackInfoView.findViewById(R.id.scrollview);
	        
	        if (scrollView != null) {
	        	trackInfoScrollY = scrollView.getScrollY();
	        	state.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
	        }
        }
            
        state.putString(TRACK_INFO_TITLE, trackTitle);
        state.putString(TRACK_INFO_ALBUM, trackAlbum);
        state.putString(TRACK_INFO_ARTIST, trackArtist);
        state.putString(TRACK_INFO_YEAR, trackYear);
        state.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION, trackDescription);
   
        state.putBoolean(PROGRESS_VISIBLE, progressActive);
        state.putBoolean(REFRESH_ACTION_VISIBLE, refreshAction);
        state.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(STATUS_TEXT, statusText);
    }
 
    @Override
    protected void onStart() {	
        super.onStart();
        
        ActivityTracker.onStart(this);
        
        // Apply the theme to the action bar.
        ActivityHelper.updateActionBar(getSupportActionBar(), themeId);
        
        // The player type is read again on each start, so preference changes take effect.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Bind to the audio service if it's not already bound.
        if (!serviceBound && !bindRequested) {    		
    		bindRequested = true;
        	
        	Intent intent = new Intent(
				"azmah.music.classic.audio.action.START", 
				null, 
				Audio66847.this,
				AudioService.class
			);
        	
        	intent.putExtra(
        		"azmah.music.classic.extra.PLAYER_TYPE", 
        		0
        	);
        	
    		bindService(
    			intent,
    			audioConnection, 
    			Context.BIND_AUTO_CREATE
    		);
    	}
        
        // Each receiver is created and registered only while its field is null, which onStop
        // ensures after unregistering.
        if (audioReceiver == null) {				
			IntentFilter filter = new IntentFilter("azmah.music.classic.broadcast.STATE_CHANGED");
			filter.addAction("azmah.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("azmah.music.classic.broadcast.POSITION_CHANGED");
			filter.addAction("azmah.music.classic.broadcast.TRACK_CHANGED");
			filter.addAction("azmah.music.classic.broadcast.ERROR");			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver(Audio66847.this);	
			
        	if (audioReceiver != null) {
        		registerReceiver(audioReceiver, filter);
        	}
		}
        
        if (ringtoneReceiver == null) {				    	
			IntentFilter filter = new IntentFilter("azmah.music.classic.SetRingtoneService.RINGTONE_SET");
			filter.addAction("azmah.music.classic.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver(this);	
			
        	if (ringtoneReceiver != null) {
        		registerReceiver(ringtoneReceiver, filter);
        	}
		}
        
        if (playlistReceiver == null) {				    	
			IntentFilter filter = new IntentFilter("azmah.music.classic.Audio66847.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("azmah.music.classic.Audio66847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("azmah.music.classic.Audio66847.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("azmah.music.classic.Audio66847.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("azmah.music.classic.Audio66847.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver(this);	
			
        	if (playlistReceiver != null) {
        		registerReceiver(playlistReceiver, filter);
        	}
		}
        
        // Brings the seek bar, times and buttons up to date with a service that may already be
        // bound.
        refreshSeekBar();
    }
  
    @Override
    protected void onStop() {	
        super.onStop();
        
	    // The playlist is saved unless the manager is already saving or expanding it, because
	    // expanding saves by itself.
	    if (playlistExpandable && Audio66847_PlaylistManager.isSavingOrExpanding(this) == false) {
    		savePlaylist();
    	}
	    
	    if (loadTask != null) {
        	// Cancel the background loader task.
        	loadTask.cancel(true);
        	loadTask = null;
        }
	    
        // Unbinding a done or pending bind resets bindRequested, so the next onStart binds again.
        if (serviceBound || bindRequested) {
  		    // Unbinding covers both a finished and a still-pending bind, and clearing both flags
  		    // lets the next onStart bind again.
  		    unbindService(audioConnection);
  		    serviceBound = false;
  		    bindRequested = false;
        }
        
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
        
	    // The cached views are dropped, so the next lookups find the current layout.
	    trackTitleView = null;
	    seekBar = null;
	    
	    // Removes the spinner, and clears the request so that it is not replayed when the menu is
	    // next created.
	    hideProgress();

    	ActivityTracker.onStop(this);
    }
    
	@Override
	protected void onUserLeaveHint() {	 
		AudioService service = audioService; 
	}
	
	/**
	 * Receives broadcasts from the audio cache service.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		Audio66847 activity;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing to handle.
		}
	}
	
    /**
     * Updates the activity from audio service broadcasts. 
     */
	public static class AudioServiceReceiver extends BroadcastReceiver {
    	
    	final Audio66847 activity;

    	public AudioServiceReceiver(Audio66847 activity) {
    		this.activity = activity;
    	}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// All broadcasts are ignored unless the service is playing this activity's playlist.
			if (activity.isPlayingPlaylist()) {
				if ("azmah.music.classic.broadcast.POSITION_CHANGED".equals(action)) {
					if (activity.seekBar != null) {
						int seekPosition = intent.getIntExtra(
							"azmah.music.classic.extra.SEEK_POSITION", 
							0
						);
						
						activity.seekBar.setProgress(seekPosition);
						String position = TimeFormatter.format(seekPosition);						
						activity.setTimeCurrent(position);
					}
				} else if ("azmah.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Display the now-playing text.
					String text = intent.getStringExtra("azmah.music.classic.extra.NOW_PLAYING_TEXT");
					
					// Empty text becomes the no_track string. A real text received while the
					// player is stopped is blanked when a title is already showing.
					if (text == null || text.length() == 0) {
						text = activity.getString(R.string.no_track);
					} else {
						if (activity.audioService != null && 
							activity.audioService.getPlayerState() == PlayerState.Stopped) {
							
							if (activity.statusText != null && 
								!activity.statusText.equals(activity.getString(R.string.no_track))) {
								
								text = "";
							}
						}
					}
					
					activity.setTrackTitle(text);	
				} else if ("azmah.music.classic.broadcast.STATE_CHANGED".equals(action)) {				
					String state = intent.getStringExtra("azmah.music.classic.extra.STATE");
					int playerType = intent.getIntExtra(
						"azmah.music.classic.extra.PLAYER_TYPE",
						0
					);   	
					
					// A STATE extra that is missing or not a PlayerState name makes valueOf throw.
					switch (PlayerState.valueOf(state)) {
						case Preparing:
							if (activity.audioService != null) {
								String trackTitle = activity.audioService.getNowPlayingText();
								activity.setTrackTitle(trackTitle);	
							}
							
							activity.updatePlayPause(true);
							// Preparing and Playing stop the pause indicator, and only Paused
							// starts it.
							activity.stopProgressIndicator();
			    			
		    	    		if (activity.seekBar != null) {
		    	    			activity.seekBar.setProgress(0);
		    	    		}
		    	    		
		    	    		String text = "0:00";
		    	            activity.setTimeCurrent(text);
							
							break;
						case Stopped:
							activity.resetSeekBar();
				    		activity.updatePlayPause(false);
				    		activity.stopProgressIndicator();
				    		
				    		// Stopping blanks the title unless it already shows the no_track text.
				    		if (activity.statusText != null &&
								!activity.statusText.equals(activity.getString(R.string.no_track))) {
								activity.setTrackTitle("");
							}
				    		
							break;
						case Playing:
							activity.refreshSeekBar();
							activity.updatePlayPause(true);
							activity.stopProgressIndicator();
			    			
							break;
						case Paused:
							activity.updatePlayPause(false);
							activity.startProgressIndicator();
			    			
							break;
						default:
							break;
					}
					
					// Every state change redraws the rows, so row indicators follow the player.
					BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("azmah.music.classic.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do.
				} else if ("azmah.music.classic.broadcast.ERROR".equals(action)) {
					String text = intent.getStringExtra("azmah.music.classic.extra.ERROR_MESSAGE");
					
					if (text != null) {
						activity.setTrackTitle(text);	
					}
				}
    		}		
		}    	
    }
	
	/**
	 * Updates the activity when the playlist manager has loaded, expanded or saved the playlist.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
    	
    	final Audio66847 activity;

    	public PlaylistManagerReceiver(Audio66847 activity) {
    		this.activity = activity;
    	}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("azmah.music.classic.Audio66847.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	    		boolean playlistNeedsRefresh;
				
		    	// Evaluated before the swap: the service gets the new playlist again when it had
		    	// none or was playing the old local playlist. Without a bound service nothing is
		    	// pushed.
		    	if (activity.audioService != null) {
		    		if (activity.audioService.getPlaylist() == null) {
		    			playlistNeedsRefresh = true;
		    		} else {
		    			playlistNeedsRefresh = activity.audioService.getPlaylist().isSamePlaylist(activity.playlist);
		    		}
		    	} else {
		    		playlistNeedsRefresh = false;
		    	}
			
				RepeatMode mode = activity.getRepeatMode();
	    		ShuffleMode shuffleMode = activity.getPlaylistMode();
		    	
		    	// The playlist comes from the manager's static slot and takes the saved repeat and
		    	// shuffle modes before it is shown.
		    	Playlist newPlaylist = Audio66847_PlaylistManager.getCurrentPlaylist();
		    	
		    	if (newPlaylist != null) {
		    		activity.playlist = newPlaylist;
		    		
		    		activity.playlist.setRepeatMode(mode);
		        	activity.playlist.setShuffleMode(shuffleMode);
		        	
		        	activity.syncServicePlaylist(activity.playlist);
	    	        activity.updateList(activity.getListView());
	    	        activity.updateModeIndicators();
		    	                    
	    	        // Save the loaded playlist.
		        	activity.savePlaylist();
		        	
		        	// audioService was non-null when the flag was computed in this same call.
		        	if (playlistNeedsRefresh) {
		        		activity.audioService.setPlaylist(activity.playlist);
		        		activity.audioService.refreshPlaylist();
		        	}        	
		        	
		        	activity.refreshSeekBar();
		        	
		        	// A paused track of this playlist shows the pause indicator again after the
		        	// swap.
		        	if (activity.audioService != null
		        		&& activity.isPlayingPlaylist()
		        		&& activity.audioService.getPlayerState() == PlayerState.Paused) {
		        		activity.startProgressIndicator();
	            	}
		    	}
			} else if ("azmah.music.classic.Audio66847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {		
				// We need to expand the playlist.
				activity.expandPlaylist();
			} else if ("azmah.music.classic.Audio66847.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	    		// Handled like a load, except that nothing is saved here, the pause indicator is
	    		// not restarted, and the spinner is hidden afterwards.
	    		boolean playlistNeedsRefresh;
				
		    	if (activity.audioService != null) {
		    		if (activity.audioService.getPlaylist() == null) {
		    			playlistNeedsRefresh = true;
		    		} else {
		    			playlistNeedsRefresh = activity.audioService.getPlaylist().isSamePlaylist(activity.playlist);
		    		}
		    	} else {
		    		playlistNeedsRefresh = false;
		    	}
				
				RepeatMode mode = activity.getRepeatMode();
	    		ShuffleMode shuffleMode = activity.getPlaylistMode();
		    	
		    	Playlist newPlaylist = Audio66847_PlaylistManager.getCurrentPlaylist();
		    	
		    	if (newPlaylist != null) {
		    		activity.playlist = newPlaylist;
		    		
		    		activity.playlist.setRepeatMode(mode);
		        	activity.playlist.setShuffleMode(shuffleMode);
		        	
		        	activity.syncServicePlaylist(activity.playlist);
	    	        activity.updateList(activity.getListView());
	    	        activity.updateModeIndicators();
		    	                    
	    	        if (playlistNeedsRefresh) {
		        		activity.audioService.setPlaylist(activity.playlist);
		        		activity.audioService.refreshPlaylist();
		        	}        	
		    	}
		    	
		    	// The spinner is hidden even when the manager returned no playlist.
		    	activity.hideProgress();
			} else if ("azmah.music.classic.Audio66847.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// No extra action needed.
			} else if ("azmah.music.classic.Audio66847.PlaylistManager.broadcast.ERROR".equals(action)) {
				String input = intent.getStringExtra("azmah.music.classic.PlaylistManager.extra.STATUS");
				
				if (input != null) {
					// STATUS must be a PlaylistStatus name. Only ERROR_EXPANDING removes the
					// spinner, and other statuses leave it.
					PlaylistStatus status = PlaylistStatus.valueOf(input);
					
					switch (status) {
						case ERROR_EXPANDING:
							activity.hideProgress();
							break;
						default:
							break;
					}
				}
			}
		}    	
    }
	
	/**
	 * Receives broadcasts from the service that sets ringtones.
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver {
    	
    	final Audio66847 activity;

    	public SetRingtoneReceiver(Audio66847 activity) {
    		this.activity = activity;
    	}

		@Override
		public void onReceive(Context context, Intent intent) {   
			String action = intent.getAction();
			
			if ("azmah.music.classic.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do.
			} else if ("azmah.music.classic.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do.
			}
		}    	
    }
    
    // Context menu groups
    private static final int new_ringtone_menu_item = 1;
    /**
     * These group ids are compared in onContextItemSelected; the numbers only need to differ from
     * each other.
     */
    private static final int new_notification_menu_item = 2;
    private static final int new_alarm_menu_item = 3;
    private static final int share_menu_item = 4;
    private static final int track_info_menu_item = 6;
    private static final int cache_menu_item = 11;
    private static final int download_menu_item = 12;
    private static final int reset_download_menu_item = 13;
    private static final int play_now_menu_item = 14;
    private static final int play_menu_item = 15;
    private static final int pause_menu_item = 16;
    private static final int stop_menu_item = 17;
    private static final int reset_playing_menu_item = 18;
    private static final int delete_menu_item = 19;
    
	// Track Info dialog
    private static final int NETWORK_DIALOG_ID = 0; 
	/**
	 * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int PROGRESS_DIALOG_ID = 3; 
	
	/**
	 * Named preferences file for the shuffle and repeat modes. The list position and player state
	 * go to the activity's own getPreferences file.
	 */
	private static final String PREFERENCE_NAME = "azmah.music.classic.AudioActivity";
	private static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";
	
	/**
	 * Keys written by savePosition and read back by updateList.
	 */
	private static final String LIST_INDEX_PREFERENCE = "listIndex";
	private static final String LIST_TOP_PREFERENCE = "listTop";
	private static final String PLAYER_STATE_PREFERENCE = "playerState";
	private static final String CURRENT_TRACK_PREFERENCE = "currentTrack";
	
	/**
	 * Keys for the instance-state bundle, written in onSaveInstanceState and read in onCreate.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	
	/**
	 * These keys' strings differ from the field names; onSaveInstanceState and onCreate must use
	 * the same constants.
	 */
	private static final String PROGRESS_VISIBLE = "StartProgressWhenActionReady";
	private static final String REFRESH_ACTION_VISIBLE = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	
	private static final String STATUS_TEXT = "StatusText";
	
	private static final String LAST_BAD7_HTML = "LastBad7Html";
}
