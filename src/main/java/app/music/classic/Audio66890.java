/*
 * Activity that lists a set of audio tracks defined by resource arrays and controls playback
 * through a bound AudioService. onCreate either builds the playlist directly or, when the tracks
 * are expandable, asks Audio66890_PlaylistManager to load a saved copy, which arrives later
 * through the playlist receiver. onStart binds the service and registers three receivers, and
 * onStop saves, unbinds and unregisters them, so the two must stay paired. syncPlaylist, playTrack
 * and the click handlers keep the activity's and the service's playlists aligned, and shuffle and
 * repeat modes live in shared preferences. Context menu entries set ringtones, share, cache and
 * show track info through dialogs 2 and 3.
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

public class Audio66890 extends SherlockListActivity implements View.OnClickListener {

	PlaylistLoader playlistLoader;
	private MetadataListener infoTask;
	static boolean debugFlag = true;
	private static ThemeHelper themeProvider = new ThemeHelper();
	/**
	 * -1 means not yet resolved. onCreate fills it from ActivityHelper.getThemeId, and the share
	 * fallback text uses it.
	 */
	int themeStyle = -1;
	
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * onStop resets it to false after unbinding. playTrack binds again whenever it is false.
	 */
	boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before any connection result, so onStart does not bind
	 * twice and onStop knows it must unbind.
	 */
	private boolean bindRequested = false;
	/**
	 * These four flags gate both adding the context menu entries and acting on them in
	 * onContextItemSelected.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item gets a ShareActionProvider or is
	 * removed.
	 */
	private boolean shareVisible = true;
	/**
	 * Last text given to setTrackTitle. It is saved as StatusText across recreation, and the
	 * receivers compare it with no_track.
	 */
	String statusText;
	
	boolean blinkVisible = false;
	
	private final Handler handler = new Handler();
    /**
     * Read from the default display at the end of onCreate, and stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;

	/**
	 * Carries the list scroll state from onRestoreInstanceState to onResume, where it is applied
	 * and cleared.
	 */
	private Parcelable listState;
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the menu's refresh item existed. onCreateOptionsMenu
	 * shows the spinner once it finds the item, and the flag is saved across recreation.
	 */
	private boolean refreshProgressPending;
	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * When true, refreshList starts track 0 if the service is idle or busy with another playlist,
	 * then clears it. onCreate sets it to false.
	 */
	boolean pendingRestore;
	private boolean needRefreshAction;
	/**
	 * True when the track arrays describe a playlist that the manager must expand. It decides
	 * whether onStop saves and whether onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Added to list positions to get playlist indexes, and subtracted when selecting a row for an
	 * index. Nothing in this class assigns it, so it stays 0.
	 */
	private int listOffset;
	
	Playlist playlist;
	/**
	 * updateSeekBar posts it on the seek bar one second later while the service is playing.
	 */
	Runnable progressUpdater = new ProgressUpdater2(this);
	AudioService audioService;
	private ServiceConnection audioConnection = new AudioServiceConnection2(this);
	private ServiceConnection playerConnection = new PlayerServiceConnection66890(this);
	private Audio66890$AudioServiceReceiver audioReceiver;
	private Audio66890$SetRingtoneReceiver ringtoneReceiver;
	private Audio66890$PlaylistManagerReceiver playlistReceiver;
	SeekBar seekBar;
	private TextView timeTotalView;
	TextView timeCurrentView;
	/**
	 * Started when playback pauses and stopped on every other state, through startTimeBlinking and
	 * stopTimeBlinking.
	 */
	ProgressIndicator timeBlinker = new ProgressIndicator(new RefreshListener(this));
	boolean isBound;
	
	AudioCacheService cacheService;
	boolean showingTrackInfo;
	/**
	 * The track whose info is being fetched. The context menu sets it before dialog 3, it is saved
	 * as GettingTrackInfo, and startTrackInfo clears it.
	 */
	AudioItem pendingItem;
	MetadataListener metadataTask;
	/**
	 * isDifferentFromLast compares a stream URI against it to avoid a repeated lookup. It is saved
	 * and restored under LastBad7Html.
	 */
	volatile String lastHtml;
	private View trackInfoView;
	/**
	 * Scroll offset of dialog 2's scroll view, saved only while the dialog is showing.
	 */
	int trackInfoScrollY;
	/**
	 * These fields hold the text that onPrepareDialog puts into dialog 2. A null or empty field
	 * hides that section's heading, line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Builds "Title (Artist, Album, Year)", leaving out empty parts. For example, title "Song",
	 * artist "A" and year "1999" give "Song (A, 1999)". With an empty title the URI is used
	 * instead, and a null item or an empty result yields "" (only non-empty text is wrapped in
	 * listening_to).
	 */
	private String buildTitle(AudioItem item) {
		String title = "";
		if(item != null) {
			title = item.getTitle();
			if((title != null) && (title.length() > 0)) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));
				
				if(haveArtist || haveAlbum || haveYear) {
					title += " (";
					if(haveArtist) {
						title += artist;
						if(haveAlbum) {
							title += ", " + album;
						}
						if(haveYear) {
							title += ", " + year;
						}
					} else if(haveAlbum) {
						title += album;
						if(haveYear) {
							title += ", " + year;
						}
					} else if(haveYear) {
						title += year;
					}
					title += ")";
				}
				// A shareable URI is appended after a space. For example, "Song (A)" with a
				// shareable item becomes "Song (A) " followed by the URI.
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.getUri();
				}
			} else {
				String uri = item.getUri();
				title = "";
				if((uri != null) && (uri.length() > 0)) {
					title = item.getUri();
				}
			}
		}
		
		return (title.length() > 0) ? this.getString(R.string.listening_to, title) : "";
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid item, not a live
	 * stream, then telephony or a non-ringtone type. Each failure shows its own toast. On success
	 * the item, the playlist folder and the type go to SetRingtoneService.
	 */
	private void setRingtone(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			if(playlist != null) {
				AudioItem selectedItem = null;
				if(playlist.isValidIndex(position)) {
					selectedItem = playlist.getItem(position);
				}
				if(selectedItem != null) {
					if(selectedItem.getType().isLiveStream()) {
						Toast.makeText(this, 
								this.getString(R.string.unable_to_set_live_stream,
								ringtoneTypeName(ringtoneType)), 
								Toast.LENGTH_LONG).show();
					} else {
						// Devices without telephony can still set notification and alarm sounds.
						// Only the phone ringtone type is refused there.
						if(isPhoneCapable() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("azmah.music.classic.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("azmah.music.classic.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("azmah.music.classic.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, 
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, 
							R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, 
					this.getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(ringtoneType)), 
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sends a LOAD request for the saved playlist file, with maxPlaylistAge as MAX_AGE_MILLISECS.
	 * onCreate passes 0 while track info is pending and a day (86,400,000) otherwise, and
	 * onRestart passes a day. The receiver handles PLAYLIST_LOADED and PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxPlaylistAge) {

		Intent intent = new Intent("azmah.music.classic.Audio66890.PlaylistManager.action.LOAD", null, this, Audio66890_PlaylistManager.class);		
		intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", "Audio66890_playlist.json");
		intent.putExtra("azmah.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
		this.startService(intent);
	}

	/**
	 * Creates a PlaylistAdapter on first use and otherwise swaps the current playlist into the
	 * existing one. It then restores the scroll position that savePosition stored. The argument is
	 * only null-checked; the rows come from getListView.
	 */
	void refreshList(ListView lv) {
		if(lv != null) {
			if(this.getListAdapter() == null) {
				PlaylistAdapter la = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio66890);
				this.setListAdapter(la);
			} else {
				PlaylistAdapter la = (PlaylistAdapter)this.getListAdapter();
				if(la != null) {
					la.setPlaylist(playlist);
				}
			}
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				// Defaults of 0 put the first row at the top when nothing was saved.
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				
				ListView list = this.getListView();
				list.setSelectionFromTop(index, top);
			}		
			
			// pendingRestore is used once. Track 0 starts only when the service is idle, or active
			// on a different playlist, and the flag is then cleared either way.
			if(pendingRestore && (playlist != null) && (audioService != null)) {
				boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isIdle() || (audioService.isActive() && !playingThis)) {
					this.playTrack(0);
				}
				pendingRestore = false;
			}
		}
	}

	/**
	 * Fills the track info fields from the item, adding stream details when metadata is given.
	 * With a song title, the title becomes the item title, a blank line, then the song title.
	 * Artist, album and year are always emptied, so dialog 2 hides those sections.
	 */
	void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		// Identity comparison with StreamMetadata.empty() treats that shared instance the same as
		// no metadata.
		if((metadata != null) && (metadata != StreamMetadata.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			if(metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			// Any non-zero stream status reads online and 0 reads offline. Listener counts, peak,
			// max and bitrate follow, one per line.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStreamStatus() != 0 ? this.getString(R.string.metadata_status_online)
							: this.getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(this.getString(R.string.metadata_current_listeners,
							metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(lineSeparator)
					.append(this.getString(R.string.metadata_peak_listeners,
							metadata.getPeakListeners())).append(lineSeparator)
					.append(this.getString(R.string.metadata_max_listeners,
							metadata.getMaxListeners())).append(lineSeparator)
					.append(this.getString(R.string.metadata_bitrate, metadata.getBitrate()))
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
	 * Clears the in-flight task and pending item before posting. The posted TrackInfoPoster66890 then
	 * runs on the handler's thread after the current callback returns.
	 */
	void startTrackInfo(AudioItem item, StreamMetadata metadata) {
		metadataTask = null;
		pendingItem = null;
		if(handler != null) {
			handler.post(new TrackInfoPoster66890(this, item, metadata));
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * cache service's path for it.
	 */
	boolean isCachedFile(String uri) {
		return (cacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(cacheService.getItemPath(uri)).exists();
	}

	static boolean isSeekBarRefreshNeeded() {
		return true;
	}

	static boolean isPlaylistTaskEnabled() {
		return false;
	}

	static boolean isNowPlayingTextEnabled() {
		return true;
	}

	static boolean isCacheObserverEnabled() {
		return false;
	}

	/**
	 * A null URI counts as not different, so dialog 3 shows empty metadata for it instead of
	 * starting a lookup.
	 */
	boolean isDifferentFromLast(String uri) {
		return (uri != null) && !uri.equals(lastHtml);
	}

	/**
	 * id is used both as the playlist index and as the adapter position, so the adapter must
	 * already be set. The service gets the playlist and refreshPlaylist() before the play intent is
	 * started, so the intent's TRACK_INDEX refers to this playlist.
	 */
	void playTrack(int id) {
		if(playlist != null) {
			playlist.setCurrentIndex(id);
		}
		
		AudioItem item = (AudioItem)this.getListAdapter().getItem(id);
		if(item != null) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refreshPlaylist();
				audioService.setResumePending(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());						
				intent.putExtra("azmah.music.classic.extra.TRACK_INDEX", id);
				this.startService(intent);
				// Clearing the cached view makes updateSeekBar fetch the title from the service on
				// its next run.
				trackTitleView = null;
				
				// Binds with the play intent whenever serviceBound is false, even if onStart
				// already requested a bind. Otherwise the seek bar is refreshed at once.
				if(!this.serviceBound) {
					bindRequested = true;
					this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Carries the service's current position over to newPlaylist when both describe the same
	 * playlist, then gives newPlaylist to the service. If the service holds a different object for
	 * another playlist, the method returns without changes. For example, if the service is on
	 * index 3 of an older copy and that item still matches, newPlaylist gets index 3 when it is
	 * valid there.
	 */
	void syncPlaylist(Playlist newPlaylist) {
		if((audioService != null) && (newPlaylist != null)) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if(oldPlaylist != null) {
				Playlist.ensureInitialized();
				// When the service already holds the activity's own instance, the index search is
				// skipped and only the player state is copied.
				if(!oldPlaylist.isSameInstance(playlist)) {
					if(oldPlaylist.isSamePlaylist(newPlaylist)) {
						int currentIndex = oldPlaylist.getCurrentIndex();
						// An index of -1, or one pointing at a different item than the service is
						// playing, triggers a search in newPlaylist, first by item and then by
						// URI. The result is -1 if neither matches.
						if((currentIndex == -1) ||
						   !AudioItem.isSameItem(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
							// find the audioService's current item in the new list
							AudioItem item = audioService.getCurrentItem();
							if(item != null) {
								currentIndex = newPlaylist.indexOf(item);
								if(currentIndex == -1) {
									currentIndex = newPlaylist.indexOfUri(item.getUri());
								}
							} else {
								currentIndex = -1;
							}
						}
						// -1 or an out-of-range index leaves newPlaylist's own current index
						// unchanged.
						if(newPlaylist.isValidIndex(currentIndex)) {
							newPlaylist.setCurrentIndex(currentIndex);
						}
					} else {
						return;
					}
				}
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}

    /**
     * Looks the view up once and caches it. Nothing happens when the layout has no time_total
     * view.
     */
    private void setTimeTotal(String time) {
    	if(timeTotalView == null) {
    		timeTotalView = (TextView)findViewById(R.id.time_total);
    	}
    	if(timeTotalView != null) {
    		timeTotalView.setText(time);
    	}
	}

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException, so callers must pass one of those types.
     */
    private String ringtoneTypeName(int ringtoneType) {
    	String name;

    	switch(ringtoneType) {
    	case RingtoneManager.TYPE_RINGTONE:
    		name = this.getString(R.string.ringtone);
    		break;
    	case RingtoneManager.TYPE_NOTIFICATION:
    		name = this.getString(R.string.notification_sound);
    		break;
    	case RingtoneManager.TYPE_ALARM:
    		name = this.getString(R.string.alarm_sound);
    		break;
    	default:
    		throw new IllegalArgumentException("Invalid type: " + ringtoneType);    			
    	}
    	return name;
    }

	final void setTimeCurrent(String time) {
		if(timeCurrentView == null) {
    		timeCurrentView = (TextView)this.findViewById(R.id.time_current);
    	}
    	if(timeCurrentView != null) {
    		timeCurrentView.setText(time);
    	}
    }

	/**
	 * Builds a playlist with the fixed id and current modes but no tracks, and publishes it
	 * through Audio66890_PlaylistManager.setCurrentPlaylist. It then asks the manager to fill the
	 * playlist from the four track resource arrays and save it. The receiver hides the spinner
	 * shown here on PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("azmah.music.classic.Audio66890.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio66890_PlaylistManager.class);
		
		PlaylistBuilder builder = new PlaylistBuilder(this);
		// The local shadows the field, so the activity's playlist stays as it was until the
		// receiver replaces it.
		Playlist playlist = builder.setId("Audio66890/playlist_483263_499528_66890")
		.setExpandMode(ExpandMode.AUTOMATIC)
		.setShuffleMode(this.getPlaylistMode())
		.setRepeatMode(this.getRepeatMode())
		.setOwnerClassName(this.getClass().getName())
		.build();
		// If build returns null, the list is redrawn with the current playlist instead and no
		// request is sent.
		if(playlist != null) {
			Audio66890_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio66890_track_files);
			intent.putExtra("azmah.music.classic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio66890_track_titles);
			intent.putExtra("azmah.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio66890_track_descriptions);
			intent.putExtra("azmah.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio66890_track_types);
			intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", "Audio66890_playlist.json");
			intent.putExtra("azmah.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			this.startService(intent);

			this.showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(this.getListView());  // just use the old playlist	
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text is still saved on
	 * recreation and used in the receivers' no_track checks.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
    	if(trackTitleView == null) {
    		trackTitleView = (TextView)this.findViewById(R.id.track_title);
    	}
    	if(trackTitleView != null) {
    		trackTitleView.setText(title);
    	}
    }

	/**
	 * Reads REPEAT_MODE from the AudioActivity preferences, defaulting to OFF. valueOf throws on
	 * an unknown stored name rather than returning null, so the playlist or service fallback is
	 * reached only when the preferences object is null.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode value = null;
		SharedPreferences settings = getSharedPreferences("azmah.music.classic.AudioActivity", MODE_PRIVATE);

		if(settings != null) {
			String valueName = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
			value = RepeatMode.valueOf(valueName);
		}

		if(value == null) {
			if(playlist != null) {
				value = playlist.getRepeatMode();
			} else if(audioService != null) {
				value = audioService.getRepeatMode();
			} else {
				value = RepeatMode.OFF;
			}
		}

		return value;
	}

	/**
	 * Same lookup as getRepeatMode, for PLAYLIST_MODE with a default of SEQUENTIAL.
	 */
	final ShuffleMode getPlaylistMode() {
		ShuffleMode value = null;
		SharedPreferences settings = getSharedPreferences("azmah.music.classic.AudioActivity", MODE_PRIVATE);

		if(settings != null) {
			String valueName = settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			value = ShuffleMode.valueOf(valueName);
		}

		if(value == null) {
			if(playlist != null) {
				value = playlist.getShuffleMode();
			} else if(audioService != null) {
				value = audioService.getShuffleMode();
			} else {
				value = ShuffleMode.SEQUENTIAL;
			}
		}

		return value;
	}

	/**
	 * Any mode other than SHUFFLE shows the off icon.
	 */
	private void updateShuffleIndicator(ShuffleMode value) {
		ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null) {
			switch(value) {
			case SEQUENTIAL:
				Drawable d = this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off);
				shuffleIndicator.setImageDrawable(d);
				break;
			case SHUFFLE:
				d = this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on);
				shuffleIndicator.setImageDrawable(d);
				break;
			default:
				d = this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off);
				shuffleIndicator.setImageDrawable(d);
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, reshuffling each
	 * when shuffle is turned on. It then updates the icon, stores the mode and shows a non-empty
	 * message.
	 */
	private void setShuffleMode(ShuffleMode value, String message) {
		if(playlist != null) {
			playlist.setShuffleMode(value);
			if(value == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist destination = null;
		if(audioService != null) {
			destination = audioService.getPlaylist();
		}
		if(destination != null) {
			destination.setShuffleMode(value);
			if(value == ShuffleMode.SHUFFLE) {
				// The service copy is shuffled only when its order differs from the activity
				// playlist just shuffled. With no activity playlist it is always shuffled.
				boolean changed = true;
				if(playlist != null) {
					changed = !destination.hasSameOrder(playlist);
				}
				if(changed) {
					destination.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(value);
		
		SharedPreferences settings = getSharedPreferences("azmah.music.classic.AudioActivity", MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", value.name());
				editor.commit();
			}
		}

		if((message != null) && (message.length() > 0)) {
			this.showToast(message);			
		}
	}

	private void updateRepeatIndicator(RepeatMode value) {
		ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null) {
			switch(value) {
			case OFF:
				Drawable d = this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off);
				repeatIndicator.setImageDrawable(d);
				break;
			case ONE_TRACK:
				d = this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one);
				repeatIndicator.setImageDrawable(d);
				break;
			case ALL_TRACKS:
				d = this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all);
				repeatIndicator.setImageDrawable(d);
				break;
			default:
				d = this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off);
				repeatIndicator.setImageDrawable(d);
			}
		}
	}

	void updateIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Unlike shuffle, repeat is set on the service itself rather than on the service's playlist,
	 * and nothing is reordered.
	 */
	private void setRepeatMode(RepeatMode value, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(value);
		}
		if(playlist != null) {
			playlist.setRepeatMode(value);
		}
		
		this.updateRepeatIndicator(value);

		SharedPreferences settings = getSharedPreferences("azmah.music.classic.AudioActivity", MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", value.name());
				editor.commit();
			}
		}
		
		if((message != null) && (message.length() > 0)) {
			this.showToast(message);			
		}
	}

	/**
	 * Reuses one Toast, so quick mode changes replace its text instead of queueing new toasts.
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if((message != null) && (message.length() > 0)) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Stores the first visible row and its top pixel offset, which refreshList reads back, along
	 * with the playlist's state name and current index. For example, row 5 scrolled 12 px above
	 * the top gives listIndex 5 and listTop -12. With no child views the offset is 0.
	 */
	private void savePosition() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if(playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					int currentIndex = playlist.getCurrentIndex();
					editor.putInt("currentTrack", currentIndex);
				}
				editor.commit();
			}
		}
	}

	/**
	 * False when the service or the playlist is missing. Otherwise the match is decided by
	 * isSamePlaylist against the service's playlist.
	 */
	final boolean isPlayingThisPlaylist() {
		boolean isMatch = (audioService != null) && (playlist != null) && 
				       playlist.isSamePlaylist(audioService.getPlaylist());
		return isMatch;
	}

	/**
	 * Makes the label visible after stopping. Nothing happens until timeCurrentView has been
	 * looked up.
	 */
	void stopTimeBlinking() {
		if((timeBlinker != null) && (timeCurrentView != null)) {
			timeBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	void startTimeBlinking() {
		if(timeBlinker != null) {
			timeBlinker.start();
		}
	}

	void resetSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

    /**
     * Exactly one button is visible: pause only when playing is true and the service is on this
     * playlist, play otherwise. Either button is skipped if it is absent from the layout.
     */
    void updatePlayPauseButtons(boolean playing) {
		boolean showPauseButton = playing && isPlayingThisPlaylist();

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
	 * A missing TelephonyManager counts as capable. Only PHONE_TYPE_NONE reports that there is no
	 * phone.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		boolean result = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return result;
	}

	/**
	 * When the service is prepared, the text is its now-playing title plus any shareable URI.
	 * Otherwise buildTitle uses the playlist's current item. If both give nothing, the text falls
	 * back to listening_to with the app title. For example, a prepared service showing no_track
	 * with a shareable item shares only the URI.
	 */
	private Intent createShareIntent() {
		String text = "";

		if((audioService != null) && audioService.isPrepared()) {
			String title = audioService.getNowPlayingText();
			// The no_track placeholder is never shared as a title.
			if(title!= null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				text = this.getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if(item != null) {
				if(item.hasShareableUri()) {
					if(text.length() > 0) {
						text += " ";
					}
					text += item.getUri();
				}
			}
		} else if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			text = buildTitle(playlist.getCurrentItem());
		}
		if(text.length() == 0) {
			text = this.getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeStyle));
		}
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		
		return shareIntent;
	}

	/**
	 * Without the refresh item the request is only remembered, and onCreateOptionsMenu shows the
	 * spinner later.
	 */
	private void showRefreshProgress() {
		if(refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}

	/**
	 * Clears the pending flag even when no item exists, so a later menu creation does not show a
	 * stale spinner.
	 */
	final void hideRefreshProgress() {
		if(refreshItem != null) {
			refreshItem.setActionView(null);
		}
		refreshProgressPending = false;
	}

	/**
	 * Looks the seek bar up on every call, since onStop nulls it. The bar is enabled only while
	 * the service plays this playlist. Its max and position then come from the service, a -1
	 * position or duration shows 0:00, and progressUpdater is posted one second ahead only while
	 * playing. A new SeekListener4 is attached on every enabled call.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean enabled = (audioService != null) && isPlayingThisPlaylist();
			seekBar.setEnabled(enabled);
			if (enabled) {
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// Fills the title only when playTrack or onStop has cleared the cached view.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int current = audioService.getCurrentPosition();
					if (current != -1) {
						seekBar.setProgress(current);
						this.setTimeCurrent(TimeFormatter.format(current));
					} else {
						seekBar.setProgress(0);
						this.setTimeCurrent("0:00");
					}
					int total = audioService.getDuration();
					if (total != -1) {
						setTimeTotal(TimeFormatter.format(total));
					} else {
						setTimeTotal("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekListener4(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The intent carries only the file name; the playlist itself is published through
	 * setCurrentPlaylist before the SAVE request starts.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("azmah.music.classic.Audio66890.PlaylistManager.action.SAVE", null, this, Audio66890_PlaylistManager.class);		
		intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", "Audio66890_playlist.json");
		Audio66890_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// ActivityTracker is notified before the default back handling.
		ActivityTracker.onBackPressed(this);

		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if(v != null) {
			int id = v.getId();
			if(id == R.id.play) {
				if(audioService != null) {
					// The service gets this playlist first, so TRACK_INDEX refers to it. The index
					// is the current one, or 0 with no playlist.
					audioService.setPlaylist(playlist); 
					audioService.refreshPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
					intent.putExtra("azmah.music.classic.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("azmah.music.classic.extra.PLAYER_TYPE", 0);
					this.startService(intent);
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
					this, audioService.getClass());
					this.startService(intent);
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
					this.startService(intent);
				}
			} else if(id == R.id.prev) {
				// When the service is on another playlist, prev and next only move this playlist's
				// current index and redraw the rows, without starting playback.
				if(isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
					this, audioService.getClass());
					this.startService(intent);
				} else {
					if(playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter)this.getListAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(id == R.id.next) {
				if(isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
					this, audioService.getClass());
					this.startService(intent);
				} else {
					if(playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
		
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(id == R.id.indicator_shuffle_box) {
				ShuffleMode playlistMode = this.getPlaylistMode();
				// Toggles: SEQUENTIAL goes to SHUFFLE, and any other mode goes to SEQUENTIAL.
				if(playlistMode == ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat_box) {
				RepeatMode mode = this.getRepeatMode();
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, showing a toast for each.
				switch(mode) {
				case OFF:
					this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id holds the list position recorded when the menu was built, and adding listOffset
	 * turns it into a playlist index. The group id selects the action. Handled groups return true,
	 * while unknown groups and an id of -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = false;
		int id = item.getItemId();
		if(id != -1) {
			id += listOffset;
			switch(item.getGroupId()) {
			case 1: // ringtone
				if(allowRingtone) {
					setRingtone(id, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // notification
				if(allowNotificationSound) {
					setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // alarm
				if(allowAlarmSound) {
					setRingtone(id, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4: // share
				if(allowShare) {
					Intent shareIntent = null;
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if(audioItem != null) {
							String text = buildTitle(audioItem);
							if(text.length() == 0) {
								text = this.getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeStyle));
				    		}
				    		
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;
			// Only records pendingItem and opens dialog 3. onPrepareDialog then starts the actual
			// lookup.
			case 6: // track info
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if(audioItem != null) {
						boolean live = audioItem.getType().isLiveStream();
					    pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Groups 11 and 12 download through the bound cache service when it is available,
			// otherwise through a DOWNLOAD intent. Group 11 asks for autoplay and group 12 does
			// not. Live streams and non-downloadable items are skipped.
			case 11: // cache
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if((audioItem != null) && audioItem.isDownloadable() && 
							!audioItem.getType().isLiveStream()) {
						if(cacheService != null) {
							cacheService.downloadFile(audioItem.getUri(), false, true);								
						} else {
							Intent serviceIntent = new Intent("azmah.music.classic.AudioCache.action.DOWNLOAD", 
									null, this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("azmah.music.classic.extra.FROM_URI", audioItem.getUri());
							serviceIntent.putExtra("azmah.music.classic.extra.AUTOPLAY", true);
							this.startService(serviceIntent);
						}							
					}
				}
				break;
			case 12: // only cache
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if((audioItem != null) && audioItem.isDownloadable() && 
							!audioItem.getType().isLiveStream()) {
	
						if(cacheService != null) {
							cacheService.downloadFile(audioItem.getUri(), false, false);								
						} else {						
							Intent serviceIntent = new Intent("azmah.music.classic.AudioCache.action.DOWNLOAD", 
									null, this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("azmah.music.classic.extra.FROM_URI", audioItem.getUri());
							serviceIntent.putExtra("azmah.music.classic.extra.AUTOPLAY", false);
							this.startService(serviceIntent);
						}							
					}
				}
				break;
			case 13: // cancel cache
				// Cancelling needs the bound cache service. While it is unbound, nothing happens.
				if((playlist != null) && (cacheService != null)){
					AudioItem audioItem = playlist.getItem(id);							
					if((audioItem != null)) {
						cacheService.cancelDownload(audioItem.getUri());
					}							
				}
				break;
			case 14:
				playTrack(id);
				break;
			case 15:
				playTrack(id);
				break;
			// Pause, stop and rewind act on the service only when it plays this playlist and id is
			// its current index.
			case 16:  // pause
				if(audioService != null) {
					boolean playingThis = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(id);
					if(playingThis){
						audioService.refreshPlaylist();
						audioService.setResumePending(false);
						Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
						this.startService(intent);
					}
				}
				break;					
			case 17:  // stop
				if(audioService != null) {
					boolean playingThis = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(id);
					if(playingThis) {
						audioService.refreshPlaylist();
						audioService.setResumePending(false);
						Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
						this.startService(intent);
					}
				}
				break;					
			// Rewinding the playing track seeks to 0 and resets the item's cached value. For any
			// other track only the cached value is reset, and only when the cache service is
			// bound. The list redraws only if something changed.
			case 18:  // rewind
				if(audioService != null) {
					if(playlist != null) {
						boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(id);
						boolean notify = false;
						if(playingThis) {
							audioService.refreshPlaylist();
							audioService.setResumePending(false);
							audioService.seekTo(0);
							if(cacheService != null) {
								cacheService.setItemValue(playlist.getItemUri(id), 0);
							}
							notify = true;
						} else {
							if(cacheService != null) {
								cacheService.setItemValue(playlist.getItemUri(id), 0);
								notify = true;
							}
						}
						if(notify) {
							BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
			
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;					
			case 19: // delete
				// Deletion goes through the bound cache service or, when it is unbound, through a
				// DELETE intent.
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(id);							
					if((audioItem != null)) {
						if(cacheService != null) {
							cacheService.deleteItem(audioItem.getUri());
						} else {
							Intent serviceIntent = new Intent("azmah.music.classic.AudioCache.action.DELETE", 
									null, this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("azmah.music.classic.extra.FROM_URI", audioItem.getUri());
							this.startService(serviceIntent);
						}							
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);				
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);				
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.audio_list);
		
		// The controls layout is inflated into the stub, and its title colour is parsed from a
		// fixed hex string. An IllegalArgumentException from parseColor leaves the theme colour.
		// If inflation returns null, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null) {
			int layoutId = R.layout.music_controls;
			stub.setLayoutResource(layoutId);
	        stub.setInflatedId(-1);
	        View inflated = stub.inflate();
	        if(inflated != null) {
	        	TextView titleView = (TextView)inflated.findViewById(R.id.track_title);
	        	if(titleView != null) {
	        		int textColour;
	        		try {
						textColour = Color.parseColor("#bebebe");
						titleView.setTextColor(textColour);
					} catch (IllegalArgumentException e) {
						// leave current colour
					}
	        	}
	        	
	        } else {
	        	stub.setVisibility(View.GONE);
	        }
		}
		
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if(prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if(next != null) {
			next.setOnClickListener(this);
		}
		
		View view = findViewById(R.id.indicator_shuffle_box);
		if(view != null) {
			view.setOnClickListener(this);
		}
		view = findViewById(R.id.indicator_repeat_box);
		if(view != null) {
			view.setOnClickListener(this);
		}

		// Only a still-unset theme (-1) is looked up.
		if(themeStyle == -1) {
			themeStyle = ActivityHelper.getThemeId(this);
		}
		
		ActionBar ab = this.getSupportActionBar();
		if(ab != null) {
			ActivityHelper.setupActionBar(ab, false, themeProvider.getThemeResource(this, "classic"));
			ActivityHelper.applyTheme(this, ab, themeStyle);	
		}
		ListView lv = getListView();
		this.registerForContextMenu(lv);		
		
		backgroundImage = (ImageView)this.findViewById(R.id.background_image);
        if(backgroundImage != null) {
        	ImageLoader.loadImage(backgroundImage, this.getResources(), R.drawable.audio66890_background_image);
        }		

		// Becomes true when a track info lookup or dialog was active before recreation, which
		// forces a maxPlaylistAge of 0 below.
		boolean pendingGetTrackInfo = false;
		if(savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			String msg = "got mLastBad7Html: " + lastHtml;
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			pendingGetTrackInfo = (pendingItem != null) || this.showingTrackInfo;

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restores the title text at once, before any service broadcast arrives.
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			this.refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingRestore = false;

		// If the manager is idle, an expandable track set is loaded from its saved file and a
		// fixed set is built here from the resource arrays. Otherwise the running operation's
		// broadcast delivers the playlist, and only the refresh flags and spinner are restored.
		if(!Audio66890_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio66890_track_types, 
					R.array.Audio66890_track_files);
			if(this.playlistExpandable) {
				this.needRefreshAction = true;
				// For example, recreating while dialog 2 is showing passes 0, and a fresh start
				// passes 86,400,000 ms.
				long maxPlaylistAge = this.showingTrackInfo || pendingGetTrackInfo? 0 : 86400000L; // a day
				loadPlaylist(maxPlaylistAge);
			} else {
				PlaylistBuilder builder = new PlaylistBuilder(this);
				playlist = builder.setId("Audio66890/playlist_483263_499528_66890")
				.addTracks(this, R.array.Audio66890_track_files, R.array.Audio66890_track_titles,
			 				   R.array.Audio66890_track_descriptions, R.array.Audio66890_track_types)
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setShuffleMode(this.getPlaylistMode())
				.setRepeatMode(this.getRepeatMode())
				.setOwnerClassName(this.getClass().getName())
				.build();
				this.refreshList(lv);		
			}
		} else {

			// After recreation these flags already came from the bundle, so they are recomputed
			// only on a fresh start.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio66890_track_types, 
						R.array.Audio66890_track_files);
				this.needRefreshAction = playlistExpandable;
			}
			if(Audio66890_PlaylistManager.isExpanding(this)) {
				this.showRefreshProgress();
			}
		}
		
		// Hardware volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		WindowHelper.configureWindow(this);
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Entries carry the list position as the item id and the action as the group id that
	 * onContextItemSelected switches on. Nothing is added when the position plus listOffset is not
	 * a valid playlist index. The ringtone entry also requires telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int offset = info.position + listOffset;
		if((playlist != null) && playlist.isValidIndex(offset)) {
			AudioItem item = playlist.getItem(offset);
			if(item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(allowRingtone && isPhoneCapable()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if(allowNotificationSound) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(allowAlarmSound) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(allowShare) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}			
		}
	}

	/**
	 * Dialog 0 is a default dialog. Dialog 2 shows track details in trackInfoView, which
	 * onPrepareDialog fills each time it opens. Dialog 3 is an indeterminate progress dialog, and
	 * preparing it starts the lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;

		switch(id) {
		case 0: // not ready
			d = DialogFactory.createDefaultDialog(this);
			break;

		case 2: // track info
	    	LayoutInflater factory = LayoutInflater.from(this);
	        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
	        
	        d = new AlertDialog.Builder(this)
			    .setTitle(R.string.track_info_dialog_title)
			    .setView(trackInfoView)
			    .setPositiveButton(android.R.string.ok, new DialogOkListener66890(this))
			    .setOnCancelListener(new DialogCancelListener66890(this))
			    .create();	
	        
			break;
			
		case 3: // getting track info
			ProgressDialog dlg = new ProgressDialog(this);
			dlg.setMessage(this.getString(R.string.getting_track_info));
			dlg.setIndeterminate(true);
			dlg.setOnCancelListener(new ProgressCancelListener266890(this));
			d = dlg;
			break;
			
		default:
			d = super.onCreateDialog(id);			
		}
		
		return d;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				ShareActionProvider sap = (ShareActionProvider) item.getActionProvider();
				if(sap != null) {
					sap.setShareHistoryFileName("share_history.xml");
		    		Intent intent = createShareIntent();
		    		sap.setShareIntent(intent);
				}
			}
		} else {
			menu.removeItem(R.id.share);			
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		if(this.needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if(refreshProgressPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running metadata task, clears pendingItem and the service reference, and detaches
	 * the background image's drawables.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();

		if(metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
	
		audioService = null;
		if(backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);		
			backgroundImage = null;
		}
	}

	/**
	 * Tapping a row plays it. The position plus listOffset is the playlist index, and negative
	 * results are ignored.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int index = position + listOffset;
		if(index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch(item.getItemId()) {
		case R.id.stop:
			if(audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
				this, audioService.getClass());
				this.startService(intent);
			}
			result = true;
			break;
		case R.id.refresh:
			// Saves the scroll position first, so refreshList can return to it when the expanded
			// playlist arrives.
			savePosition();
			expandPlaylist();
			result = true;
			break;
		case R.id.share:
    		Intent shareIntent = createShareIntent();
    		this.startActivity(shareIntent);
			result = true;
			break;
		// The shuffle items leave result false, so the item is also passed to ActivityHelper and
		// the superclass.
		case R.id.shuffle_mode_on:
			this.setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		// Repeat items are handled only when a playlist exists. Otherwise result stays false and
		// the item falls through to the other handlers.
		case R.id.repeat_mode_off:
			if(playlist != null) {
				this.setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null) {
				this.setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if(playlist != null) {
				this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.goto_current_track:
			// Selects the service's current row, converting the index back to a list position by
			// subtracting listOffset. Otherwise a no_current_track toast is shown.
			if(isPlayingThisPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
				getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - listOffset);
				result = true;
				break;
			}
			String text = this.getString(R.string.no_current_track);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			result = true;
			break;
		}
		
		if(!result) {
			result = ActivityHelper.handleOptionsItemSelected(this, item);
			if(!result) {
				result = super.onOptionsItemSelected(item);				
			}
		}
		return result;
	}

	/**
	 * Stores the scroll position on every pause, and clears the retaining flag set by
	 * onRetainNonConfigurationInstance.
	 */
	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// For dialog 2, each section's heading, divider line and text are shown only when its
		// field is non-empty. An empty title shows track_has_no_title instead. The description
		// section also posts ScrollToEndTask on the scroll view.
		if(id == 2) {
			if(showingTrackInfo && (trackInfoView != null)) {
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
		        if(tv != null) {
		        	if((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
		        		tv.setText(trackInfoTitle);
		        	} else {
		        		tv.setText(this.getString(R.string.track_has_no_title));
		        	}
		        }

				View v = (View)trackInfoView.findViewById(R.id.artist_heading);
		        View v2 = (View)trackInfoView.findViewById(R.id.artist_line);
		        tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
		        if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
		        	if(v != null) {
		        		v.setVisibility(View.VISIBLE);
		        	}
			        if(v2 != null) {
			        	v2.setVisibility(View.VISIBLE);
			        }
		        	if(tv != null) {
		        		tv.setText(trackInfoArtist);
		        		tv.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if(v != null) {
		        		v.setVisibility(View.GONE);
		        	}
			        if(v2 != null) {
			        	v2.setVisibility(View.GONE);
			        }
		        	if(tv != null) {
		        		tv.setVisibility(View.GONE);
		        	}		        	
		        }

		        v = (View)trackInfoView.findViewById(R.id.album_heading);
		        v2 = (View)trackInfoView.findViewById(R.id.album_line);
		        tv = (TextView)trackInfoView.findViewById(R.id.album_text);
		        if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
		        	if(v != null) {
		        		v.setVisibility(View.VISIBLE);
		        	}
			        if(v2 != null) {
			        	v2.setVisibility(View.VISIBLE);
			        }
		        	if(tv != null) {
		        		tv.setText(trackInfoAlbum);
		        		tv.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if(v != null) {
		        		v.setVisibility(View.GONE);
		        	}
			        if(v2 != null) {
			        	v2.setVisibility(View.GONE);
			        }
		        	if(tv != null) {
		        		tv.setVisibility(View.GONE);
		        	}		        	
		        }

		        v = (View)trackInfoView.findViewById(R.id.year_heading);
		        v2 = (View)trackInfoView.findViewById(R.id.year_line);
		        tv = (TextView)trackInfoView.findViewById(R.id.year_text);
		        if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
		        	if(v != null) {
		        		v.setVisibility(View.VISIBLE);
		        	}
			        if(v2 != null) {
			        	v2.setVisibility(View.VISIBLE);
			        }
		        	if(tv != null) {
		        		tv.setText(trackInfoYear);
		        		tv.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if(v != null) {
		        		v.setVisibility(View.GONE);
		        	}
			        if(v2 != null) {
			        	v2.setVisibility(View.GONE);
			        }
		        	if(tv != null) {
		        		tv.setVisibility(View.GONE);
		        	}		        	
		        }

				v = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
		        v2 = (View)trackInfoView.findViewById(R.id.shoutcast_line);
		        tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		        if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
		        	if(v != null) {
		        		v.setVisibility(View.VISIBLE);
		        	}
			        if(v2 != null) {
			        	v2.setVisibility(View.VISIBLE);
			        }
		        	if(tv != null) {
		        		tv.setText(trackInfoShoutcast);
		        		tv.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if(v != null) {
		        		v.setVisibility(View.GONE);
		        	}
			        if(v2 != null) {
			        	v2.setVisibility(View.GONE);
			        }
		        	if(tv != null) {
		        		tv.setVisibility(View.GONE);
		        	}		        	
		        }

		        v = (View)trackInfoView.findViewById(R.id.description_heading);
		        v2 = (View)trackInfoView.findViewById(R.id.description_line);
		        tv = (TextView)trackInfoView.findViewById(R.id.description_text);
		        if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
		        	if(v != null) {
		        		v.setVisibility(View.VISIBLE);
		        	}
			        if(v2 != null) {
			        	v2.setVisibility(View.VISIBLE);
			        }
		        	if(tv != null) {
		        		tv.setText(trackInfoDescription);
		        		tv.setVisibility(View.VISIBLE);
		        		ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		        		if(sv != null) {
		        			sv.post(new ScrollToEndTask(this, sv));                
		        		}
		        	}
		        } else {
		        	if(v != null) {
		        		v.setVisibility(View.GONE);
		        	}
			        if(v2 != null) {
			        	v2.setVisibility(View.GONE);
			        }
		        	if(tv != null) {
		        		tv.setVisibility(View.GONE);
		        	}		        	
		        }
			}
		} else if(id == 3) {
			if(pendingItem != null) {
				AudioItem item = pendingItem;
				if(item.getType().isLiveStream()) {
					// check to see if we have to look this up again
					String uri = item.getUri();
					if(!isDifferentFromLast(uri)) {
						StreamMetadata metadata = StreamMetadata.empty();
						startTrackInfo(item, metadata);
					} else {
						pendingItem = item;
						MetadataCallback66890 callback = new MetadataCallback66890(this, item);
						MetadataTask2 task = new MetadataTask2(callback);
						metadataTask = task;
						task.execute(item.getUri());						
					}
				} else {
					pendingItem = item;
					TrackInfoCallback266890 callback = new TrackInfoCallback266890(this, item);
					if(item.isAsset()) {
						MetadataLoader loader = new MetadataLoader(callback);
						metadataTask = loader;
						try {
							String fileName = item.getUri();
							String folder = (playlist != null) ? playlist.getFolder() : null;
							// Asset paths are relative to the playlist folder when one is set. For
							// example, folder "music" and file "a.mp3" give "music/a.mp3".
							if((folder != null) && (!"".equals(folder))) {
								fileName = folder + "/" + fileName;
							} 
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							loader.execute(afd);
						} catch (IOException e) {
							// If the asset cannot be opened, the task and pending item are cleared
							// before ErrorPoster is posted, so nothing is left waiting.
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if(handler != null) {
								handler.post(new ErrorPoster(this, item));
							}
						}
					} else {
						AudioFileLoader loader = new AudioFileLoader(callback);
						metadataTask = loader;
						loader.execute(item.getUri());
					}
				}
			} else {
				// Without a pending item the dialog is closed through UnableToGetInfoRunnable.
				if(handler != null) {
					handler.post(new UnableToGetInfoRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes. Any repeat mode
	 * outside the three known ones checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null) {
			SubMenu subMenu = item.getSubMenu();
			if(subMenu != null) {
				ShuffleMode value = this.getPlaylistMode();
				int id = (value == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item2 = subMenu.findItem(id);
				if(item2 != null) {
					item2.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if(item != null) {
			SubMenu subMenu = item.getSubMenu();
			if(subMenu != null) {
				RepeatMode mode = this.getRepeatMode();
				int id;
				switch(mode) {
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
				MenuItem item2 = subMenu.findItem(id);
				if(item2 != null) {
					item2.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Acts only for expandable playlists. An EXPANDED status triggers a new expansion, SAVED
	 * reloads the file if it is under a day old, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(this.playlistExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus status = Audio66890_PlaylistManager.getPlaylistStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				long maxPlaylistAge = 86400000L; // a day
				loadPlaylist(maxPlaylistAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Held until onResume, where the list view applies it and the field is cleared.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		if(listState != null) {
			ListView lv = getListView();
			lv.onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list state, the pending lookup item, lastHtml, track info fields, refresh flags
	 * and title under the keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		ListView lv = getListView();
		listState = lv.onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		if(pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while dialog 2 is showing. Otherwise the key is left out
		// and onCreate restores 0.
		if(showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if(view != null) {
				this.trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle",trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum",trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist",trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear",trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);
		ActivityHelper.updateActionBar(this.getSupportActionBar(), themeStyle);

		this.playerType = PodcastPreferences.getPlayerType(this);
		// Binds with a START intent unless the activity is already bound or a bind is pending.
		// onStop clears both flags.
		if(!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("azmah.music.classic.audio.action.START", null,
			this, AudioService.class);
			intent.putExtra("azmah.music.classic.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered once per start, guarded by its null check, and
		// onStop unregisters it and nulls the field.
		if(audioReceiver == null) {
			IntentFilter filter = new IntentFilter("azmah.music.classic.broadcast.STATE_CHANGED");
			filter.addAction("azmah.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("azmah.music.classic.broadcast.POSITION_CHANGED");
			filter.addAction("azmah.music.classic.broadcast.TRACK_CHANGED");
			filter.addAction("azmah.music.classic.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Audio66890$AudioServiceReceiver(this);
			if(audioReceiver != null) {
				this.registerReceiver(audioReceiver, filter);
			}
		}
		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("azmah.music.classic.SetRingtoneService.RINGTONE_SET");
			filter.addAction("azmah.music.classic.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio66890$SetRingtoneReceiver(this);
			if(ringtoneReceiver != null) {
				this.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("azmah.music.classic.Audio66890.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("azmah.music.classic.Audio66890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("azmah.music.classic.Audio66890.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("azmah.music.classic.Audio66890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("azmah.music.classic.Audio66890.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio66890$PlaylistManagerReceiver(this);
			if(playlistReceiver != null) {
				this.registerReceiver(playlistReceiver, filter);
			}
		}
		// Refreshes the seek bar right away. It stays disabled until the service is connected and
		// on this playlist.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving or expanding.
		if(playlistExpandable && !Audio66890_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		// Unbinds if bound or a bind was requested. Clearing bindRequested lets the next onStart
		// bind again.
		if(serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if(audioReceiver != null) {
			this.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null) {
			this.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			this.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Drops the cached views, so updateSeekBar and setTrackTitle look them up again after a
		// restart.
		trackTitleView = null;
		seekBar = null;
		this.hideRefreshProgress();
		ActivityTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
