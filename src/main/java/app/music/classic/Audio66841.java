/*
 * Lists the bundled Audio66841 tracks with transport buttons, a seek bar, time labels and
 * shuffle/repeat indicators, and drives a bound AudioService by starting it with intents built
 * from the service's own action strings. onCreate builds the playlist from resource arrays or,
 * when it is expandable, asks Audio66841_PlaylistManager to load it, with results arriving through
 * PlaylistManagerReceiver. onStart binds the service and registers three receivers, which update
 * the screen through package-private fields; onStop saves, unbinds and unregisters. Shuffle and
 * repeat choices persist in shared preferences, and a row context menu sets sounds, shares, or
 * fetches track details into managed dialogs 3 and 2.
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

public class Audio66841 extends SherlockListActivity implements View.OnClickListener {
	static boolean debugFlag = true;
	/**
	 * A single instance shared by every activity; onCreate asks it for the "classic" theme
	 * resource when setting up the action bar.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();

	/**
	 * Body of dialog 2, inflated once in onCreateDialog. onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	int themeId=-1;

	private MetadataListener trackInfoTask;
	/**
	 * Vertical scroll offset of the details dialog. It is saved only while the dialog is showing
	 * and reapplied by a posted scrollTo once the description text is set.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for dialog 2, written by setTrackInfo and carried across recreation in the bundle. A
	 * null or empty value hides that section's heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched. Context group 6 sets it before showDialog(3), and
	 * it is saved as GettingTrackInfo. showTrackInfo or a failed asset open clears it.
	 */
	AudioItem pendingItem;
	/**
	 * The metadata loader started by onPrepareDialog(3). onDestroy cancels it, and showTrackInfo
	 * drops the reference once results are handed over.
	 */
	MetadataListener infoTask;
	/**
	 * Volatile, so reads here see the latest write from any thread. onPrepareDialog skips the
	 * stream fetch when a stream URI equals this value, and it survives recreation as
	 * LastBad7Html.
	 */
	volatile String lastBad7Html;

	/**
	 * The playlist this screen lists. PlaylistManagerReceiver replaces it on load or expand, and
	 * it is compared with the service's playlist to decide whether controls act on the player or
	 * only move this list's cursor.
	 */
	Playlist playlist;
	PlaylistLoader pendingLoader;
	
	/**
	 * The bound player service. It is null until the service connection supplies it, and null
	 * again after onDestroy.
	 */
	AudioService audioService;
	private Audio66841$AudioServiceReceiver audioServiceReceiver;
	boolean serviceBoundFlag;
	/**
	 * When null, download and delete requests fall back to started AudioCacheService intents that
	 * carry the item URI.
	 */
	AudioCacheService audioCacheService;
	private Audio66841$SetRingtoneReceiver setRingtoneReceiver;
	private Audio66841$PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * One Toast reused by showToast, so quick successive mode changes replace its text instead of
	 * queuing separate toasts.
	 */
	private Toast toast = null;
	
	private ImageView backgroundImage;
		
	/**
	 * Checked together with bindRequested before binding. onStop clears both after unbinding.
	 */
	boolean serviceBound = false;
	/**
	 * Set just before bindService, so onStart and playTrackAt don't start a second bind while one
	 * is pending.
	 */
	private boolean bindRequested = false;
	
	/**
	 * Each switch gates both its context menu entry and the matching handler in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Decides whether the options menu keeps the share action item or removes it.
	 */
	private boolean shareMenuEnabled = true;
	
	/**
	 * Read by refreshListView, which starts track 0 at most once and then clears this flag;
	 * onCreate resets it to false.
	 */
	boolean startPending;
	boolean blinkVisible = false;
	/**
	 * True between onRetainNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Chooses load/expand over building the playlist from resources. It also gates saving in
	 * onStop and reloading in onRestart, and it is kept in the bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * List scroll state passed from onRestoreInstanceState to onResume, where it is applied once
	 * and dropped.
	 */
	private Parcelable listState;
	/**
	 * The refresh action item. It is null before onCreateOptionsMenu runs, or when that method
	 * removes the item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Means a spinner is owed to a refresh item that didn't exist yet; onCreateOptionsMenu shows
	 * it. Saved as StartProgressWhenActionReady.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps the refresh item. It is true whenever the playlist is found
	 * expandable.
	 */
	private boolean needRefreshAction;
	
	/**
	 * Whether the details dialog was up. Restored from the bundle, it forces a load with maximum
	 * age 0 in onCreate and lets onPrepareDialog(2) fill the view.
	 */
	boolean showingTrackInfo;

	/**
	 * Added to list positions to get playlist indexes, and subtracted when scrolling to the
	 * service's current track.
	 */
	private int listOffset;
	
	/**
	 * Written by AudioServiceReceiver and updateSeekBar, and cleared in onStop so the next lookup
	 * finds the view again.
	 */
	SeekBar seekBar;
	
	TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created with the activity, so runnables posted to it run on the activity's thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * The last text passed to setTrackTitle. The receivers compare it with the no_track string
	 * before blanking the title, and it is saved in the bundle.
	 */
	String statusText;
	
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	@SuppressWarnings("unused")
	private int lastRotation=-1;

	private ServiceConnection playerConnection = new PlayerServiceConnection66841(this);
	
	private ServiceConnection cacheConnection = new CacheServiceConnection66841(this);
	
	/**
	 * Started when the player pauses on this playlist, and stopped on Stopped, Preparing and
	 * Playing.
	 */
	ProgressIndicator timeBlinker = new ProgressIndicator(new RefreshCallback(this));
	/**
	 * Posted one second after updateSeekBar whenever the service is playing.
	 */
	Runnable seekUpdater = new SeekUpdateRunnable66841(this);
	
	/**
	 * Builds share text for one item: the title, then artist, album and year in parentheses, then
	 * the URI when the item has a shareable one. For example, title "Air", artist "Bach", no album
	 * and year "1723" gives "Air (Bach, 1723)". An item with no title uses only its URI, with no
	 * parentheses. A null item, or one with neither title nor URI, yields "", and callers
	 * substitute the app title.
	 */
	private String buildListeningText(AudioItem item) {
		// avoid potential NPEs
		String trackName = "";
		if (item != null) {
			String str = item.getTitle();
			if ((str != null) && (str.length() > 0)) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				
				trackName = str;
				// The parentheses appear only when at least one of the three parts is non-empty,
				// and parts are joined with ", " in a fixed order.
				if (hasArtist || hasAlbum || hasYear) {
					trackName = trackName + " (";
					if (hasArtist) {
						trackName = trackName + artist;
						if (hasAlbum) {
							trackName = trackName + ", " + album;
						}
						if (hasYear) {
							trackName = trackName + ", " + year;
						}
					} else if (hasAlbum) {
						trackName = trackName + album;
						if (hasYear) {
							trackName = trackName + ", " + year;
						}
					} else if (hasYear) {
						trackName = trackName + year;
					}
					
					trackName = trackName + ")";	
				}
				if (item.hasShareableUri()) {
					if (trackName.length() > 0) {
						trackName = trackName + " ";
					}
					
					trackName = trackName + item.getUri();
				}
			} else {
				// Without a title the URI becomes the whole name, and the shareable-URI suffix is
				// not appended a second time.
				str = item.getUri();
				if ((str != null) && (str.length() > 0)) {
					trackName = item.getUri();
				}
			}
		}
		
		// A non-empty name is wrapped in the listening_to format; an empty one is returned as is.
		return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
	}
	
	/**
	 * Asks SetRingtoneService to install the item at contextPosition as the given sound type. Each
	 * failed precondition shows a toast instead: unmounted external storage, no playlist, an
	 * invalid index, or a live stream. The service's outcome comes back as a broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setItemAsSound(int contextPosition, int ringtoneType) {
		String mediaState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(mediaState)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(contextPosition)) {
					item = playlist.getItem(contextPosition);
				}
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
								getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						// hasNoTelephony returns true when the device reports a phone type, so
						// this branch refuses ringtones only on devices whose phone type is
						// PHONE_TYPE_NONE.
						if (!hasNoTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("azmah.music.classic.SetRingtoneService.AUDIO_ITEM", item);
							// The folder travels with the item, so the service receives both the
							// item and the playlist's folder.
							intent.putExtra("azmah.music.classic.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("azmah.music.classic.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// getSoundTypeName throws for any type other than the three RingtoneManager constants,
			// and every caller passes one of those three.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
					getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts the playlist manager with a LOAD request for the saved JSON file and the given
	 * maximum age: 0 from onCreate when track info was showing, and 24 hours otherwise.
	 * PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED answer.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("azmah.music.classic.Audio66841.PlaylistManager.action.LOAD", null, this, 
				Audio66841_PlaylistManager.class);
		intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", 
				"Audio66841_playlist.json");
		intent.putExtra("azmah.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * The first call creates the adapter; later calls only swap the playlist into the existing
	 * one. The scroll position written by saveListPosition is then restored from the activity's
	 * preferences. When startPending is set and both playlist and service exist, track 0 starts if
	 * the service is idle, or if it is active on a different playlist. The flag is then cleared,
	 * so this autostart happens at most once.
	 */
	void refreshListView(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio66841));
			} else {
				PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int index = settings.getInt("listIndex", 0);
				int top = settings.getInt("listTop", 0);
				// Restores the scroll through getListView() rather than the listView parameter;
				// the parameter only needs to be non-null.
				getListView().setSelectionFromTop(index, top);
			}
			
			if (startPending && (playlist != null) && (audioService != null)) {
				boolean pretendSelected = playlist.isSamePlaylist(audioService.getPlaylist());
					
				if (audioService.isIdle() || 
						(audioService.isActive() && !pretendSelected)) {
					playTrackAt(0);
				} 
				
				startPending = false;
			}
		}
	}

	// fills the track info dialog fields from the item and its Shoutcast metadata
	void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		// Metadata counts as present only when it is not the exact StreamMetadata.empty()
		// instance, so empty() passed by onPrepareDialog lands in the else branch.
		if ((metadata != null) && (metadata != StreamMetadata.empty())) {
			String newline = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				// With a stream song title, the dialog title becomes the item title, a blank line,
				// then the song title.
				trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			trackInfoShoutcast = new StringBuilder()
					.append((metadata.getStreamStatus() != 0) ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.getPeakListeners())).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							metadata.getMaxListeners())).append(newline)
					.append(getString(R.string.metadata_bitrate, metadata.getBitrate()))
					.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are blanked here, so onPrepareDialog hides those three sections
		// for any item shown through this method.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}
	
	/**
	 * Called when a metadata fetch finishes. It clears infoTask and pendingItem, because the fetch
	 * no longer needs tracking or restoring, and posts ItemInfoRunnable so the dialog work runs
	 * later on the handler's thread.
	 */
	void showTrackInfo(AudioItem item, StreamMetadata metadata) {
		
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new ItemInfoRunnable(this, item, metadata));
		}
	}

	/**
	 * A null URI never counts as different, so a stream without a URI goes straight to
	 * showTrackInfo with empty metadata.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		boolean different = (html != null) && !html.equals(lastBad7Html);
		return different;
	}
	
	/**
	 * Only SHUFFLE shows the "on" icon; SEQUENTIAL and any other mode show "off".
	 */
	void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
				
			case SHUFFLE:
				shuffleView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;

			default:
				shuffleView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}
	
	/**
	 * Applies the mode to the shown playlist, shuffling it when switching to SHUFFLE, and to the
	 * service's queue. The queue is shuffled separately only when there is no shown playlist, or
	 * when hasSameOrder reports an order different from the freshly shuffled shown list. The mode
	 * is then committed as PLAYLIST_MODE, which getShuffleMode reads back, and a toast appears
	 * only for non-empty text.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.setShuffleMode(shuffleMode);
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist queue = null;
		if (audioService != null) {
			queue = audioService.getPlaylist();
		}
		
		if (queue != null) {
			queue.setShuffleMode(shuffleMode);
			
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!queue.hasSameOrder(playlist)) {
						queue.shuffle();
					}
				} else {
					queue.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences settings = getSharedPreferences("azmah.music.classic.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}
	
	/**
	 * ONE_TRACK and ALL_TRACKS have their own icons; OFF and anything else show the "off" icon.
	 */
	void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (repeatMode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
				
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
				
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;

			default:
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	
	/**
	 * Pushes the mode to the service and the shown playlist, updates the indicator, and commits
	 * REPEAT_MODE so getRepeatMode and onPrepareOptionsMenu see the new value.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences settings = getSharedPreferences("azmah.music.classic.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Exactly one of the two buttons is visible, and pause shows only when isPlaying is true and
	 * the service plays this screen's playlist. Both buttons are looked up lazily and cached in
	 * fields.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = (isPlaying) && isPlayingCurrentPlaylist(); 
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null){
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when there is no cache service or the URI is null or empty; otherwise true when the
	 * cache service's file path for the URI exists on disk.
	 */
	boolean isCached(String uri) {
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getItemPath(uri)).exists();
	}

	/**
	 * Marks position as current, gives the service this playlist and starts its play action with
	 * TRACK_INDEX. Resume is cleared first, so playback starts at that track instead of a pending
	 * resume point. The item is read from the list adapter, so position is an adapter position.
	 */
	void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refreshPlaylist();
				audioService.setResumePending(false);
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("azmah.music.classic.extra.TRACK_INDEX", position);
				startService(intent);

				// Clearing trackTitleView makes the next updateSeekBar write the service's
				// now-playing text into the title.
				trackTitleView = null;
				// When no bind has been established, the same play intent is used to bind, and the
				// bind is marked requested so onStart won't repeat it. A bound service gets an
				// immediate seek bar refresh instead.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	// hands the new playlist to the service, keeping the service's current track and state
	void syncServicePlaylist(Playlist newPlaylist) {
		// A null queue skips the index sync and hands newPlaylist over directly.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist queue = audioService.getPlaylist();
			if (queue != null) {
				Playlist.ensureInitialized();
				// The index is carried over only when the queue is a different object from the
				// shown playlist but the same playlist as newPlaylist. A queue for another
				// playlist makes the method return, leaving the service untouched.
				if (!queue.isSameInstance(playlist)) {
					if (!queue.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentPos = queue.getCurrentIndex();
					// The queue's index is kept when its item matches what the service is playing.
					// Otherwise the playing item is searched in newPlaylist, first by item and
					// then by URI. For example, queue index -1 with the playing item at position 4
					// of newPlaylist gives 4. When nothing is found the result is -1, and
					// newPlaylist keeps its own index.
					if ((currentPos == -1) || 
							!AudioItem.isSameItem(queue.getItem(currentPos), audioService.getCurrentItem())) {
						// find matching track in new playlist
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentPos = newPlaylist.indexOf(item);
							if (currentPos == -1) {
								currentPos = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							currentPos = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentPos)) {
						newPlaylist.setCurrentIndex(currentPos);
					}
				}
				// The player state is copied in every case with a queue, including when the queue
				// is the shown playlist itself.
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}

	private void showToast(String toastText) {
		if ((toastText != null) && (toastText.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getSoundTypeName(int type) {
		String typeName = null;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		}
		if (typeName == null) {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return typeName;
	}

	/**
	 * The total-time label is looked up lazily and cached; a missing view silently skips the
	 * update.
	 */
	private void setTimeTotal(String totalTimeString) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(totalTimeString);
		}
	}

	/**
	 * Looked up lazily for the same reason as the total label; AudioServiceReceiver also reads
	 * timeCurrentView directly for its blink handling.
	 */
	final void setTimeCurrent(String currentTimeString) {
        if (timeCurrentView == null) {
        	timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
        	timeCurrentView.setText(currentTimeString);
        }
	}

	/**
	 * Requests an EXPAND from the playlist manager using an empty playlist shell that carries the
	 * id, modes and owner class. The shell is published through setCurrentPlaylist before the
	 * service starts, and PlaylistManagerReceiver later reads getCurrentPlaylist. The four track
	 * resource arrays, the file name and a save-after-expanding flag go in the intent, and the
	 * refresh spinner is shown until the receiver hides it.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("azmah.music.classic.Audio66841.PlaylistManager.action.EXPAND", null, getApplicationContext(), 
				Audio66841_PlaylistManager.class);			
		
		Playlist tempPlaylist = 
				new PlaylistBuilder(this)
				.setId("Audio66841/playlist_483263_499528_66841")
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setShuffleMode(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwnerClassName(getClass().getName())
				.build();
		
		if (tempPlaylist != null) {
			Audio66841_PlaylistManager.setCurrentPlaylist(tempPlaylist);

			intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio66841_track_files);
			
			intent.putExtra("azmah.music.classic.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio66841_track_titles);
			
			intent.putExtra("azmah.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio66841_track_descriptions);
			
			intent.putExtra("azmah.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio66841_track_types);
			
			intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME",
					"Audio66841_playlist.json");
			
			intent.putExtra("azmah.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			
			startService(intent);
			showRefreshProgress();
		} else {
			// If the shell cannot be built, the existing playlist is redrawn and no request is
			// sent.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG)
					.show();
			refreshListView(getListView());
		}
	}

	/**
	 * Also records the text in statusText, which the receivers and onSaveInstanceState rely on.
	 */
	final void setTrackTitle(String newTitle) {
		this.statusText = newTitle;
        if (trackTitleView == null) {
        	trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
        	trackTitleView.setText(newTitle);
        }
	}
	
	/**
	 * Reads REPEAT_MODE from shared preferences, defaulting to OFF when it is unset. valueOf never
	 * returns null, so the playlist, service and OFF fallbacks are reached only when
	 * getSharedPreferences returns null. A stored name that is not a RepeatMode constant makes
	 * valueOf throw.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode value = null;
		
		SharedPreferences settings = getSharedPreferences("azmah.music.classic.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			value = RepeatMode.valueOf(settings.getString("REPEAT_MODE", 
					RepeatMode.OFF.name()));
		}
		
		if (value == null) {
			if (playlist != null) {
				value = playlist.getRepeatMode();
			} else {
				if (audioService != null) {
					value = audioService.getRepeatMode();
				} else {
					// fall-back
					value = RepeatMode.OFF;
				}
			}
		}
		
		return value;
	}
	
	/**
	 * Same scheme as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default, so the
	 * preference value wins over the playlist's own mode.
	 */
	final ShuffleMode getShuffleMode() {
		ShuffleMode value = null;
		
		SharedPreferences settings = getSharedPreferences("azmah.music.classic.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			value = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", 
					ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (value == null) {
			if (playlist != null) {
				value = playlist.getShuffleMode();
			} else {
				if (audioService != null) {
					value = audioService.getShuffleMode();
				} else {
					// fall-back
					value = ShuffleMode.SEQUENTIAL;
				}
			}
		}
		
		return value;
	}

	/**
	 * Stores the first visible row and its top pixel offset. For example, index 12 and top -40
	 * means row 12 is scrolled 40 pixels above the list's top edge; refreshListView feeds this
	 * pair to setSelectionFromTop to return to the same spot. The playlist's player state and
	 * current index are stored too, and commit writes synchronously.
	 */
	private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());

					int currentIndex = playlist.getCurrentIndex(); 
					editor.putInt("currentTrack", currentIndex);
				}
				
				editor.commit();
			}
		}
	}
	
	/**
	 * True only when the service and the shown playlist both exist and isSamePlaylist matches
	 * them; this test decides whether controls and broadcasts apply to this screen.
	 */
	final boolean isPlayingCurrentPlaylist() {
		return ((audioService != null) && 
				(playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Returns true when there is no TelephonyManager or when the reported phone type is anything
	 * but PHONE_TYPE_NONE; ringtone options follow this result.
	 */
	private boolean hasNoTelephony() {
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		
		return result;
	}

	/**
	 * Share text comes from the first source that yields something. When the service is prepared,
	 * it uses the service's now-playing text (skipping the no_track placeholder) plus the current
	 * item's shareable URI. Otherwise it uses buildListeningText on the playlist's current item.
	 * If both are empty, it uses a "listening to" line with the app title.
	 */
	private Intent buildShareIntent() {
		String text = "";
		
		if ((audioService != null) && (audioService.isPrepared())) {
			String nowPlaying = audioService.getNowPlayingText();
			if ((nowPlaying != null) && nowPlaying.length() > 0 && 
					!nowPlaying.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem item =  audioService.getCurrentItem();
			if ((item != null) && item.hasShareableUri()) {
				if (text.length() > 0) {
					text = text + " ";
				}
				
				text = text + item.getUri();
			}
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			text = buildListeningText(playlist.getCurrentItem());
		}
		
		if (text.length() == 0) {
			text = getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeId));
		}
		
		Intent share = new Intent(Intent.ACTION_SEND);
	    share.setType("text/plain");
	    share.putExtra(Intent.EXTRA_TEXT, text);
	    
	    return share;
	}

	/**
	 * With the refresh item present, its action view becomes the spinner and nothing is owed.
	 * Without it, refreshInProgress records the debt for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}
	
	/**
	 * Clears both the spinner and any owed spinner, so a later menu creation won't show one.
	 */
	final void hideRefreshProgress() {

		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		
		refreshInProgress = false;
	}
	
	/**
	 * Looks the seek bar up on every call and enables it only while the service plays this
	 * playlist. When the service is prepared, max becomes the duration, and progress and labels
	 * come from the current position and duration, with -1 shown as 0:00. seekUpdater is posted
	 * for one second later while playing. The change listener and play/pause pair are refreshed on
	 * each call; a disabled bar keeps its old progress.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// trackTitleView is null after playTrackAt or onStop, so this is where the
					// title catches up with the service.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeCurrent(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int dur = audioService.getDuration();
					if (dur != -1) {
						setTimeTotal(TimeFormatter.format(dur));
					} else {
						setTimeTotal("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBarListener66841(this));

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}

	}

	/**
	 * Publishes the current playlist to the manager's static slot before starting the SAVE
	 * request, the same order expandPlaylist uses.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("azmah.music.classic.Audio66841.PlaylistManager.action.SAVE", null, this, 
				Audio66841_PlaylistManager.class);
		intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", "Audio66841_playlist.json");
		
		Audio66841_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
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
	 * Play hands the shown playlist to the service and plays its current index, or 0 with no
	 * playlist. Pause and stop only forward the action. Prev and next go to the service when it
	 * plays this playlist; otherwise they only move this list's cursor and redraw it, without
	 * starting playback. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF →
	 * ONE_TRACK → ALL_TRACKS → OFF, each with a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int index = v.getId();
			if (index == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, 
							audioService.getClass());
					int index2 = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("azmah.music.classic.extra.TRACK_INDEX", index2);
					intent.putExtra("azmah.music.classic.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (index == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, 
							audioService.getClass());
					startService(intent);
				}
			} else if (index == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, 
							audioService.getClass());
					startService(intent);
				}
			} else if (index == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, 
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
			} else if (index == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, 
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);

					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
			} else if (index == R.id.indicator_shuffle_box) {
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (index == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();
				String toastText;
				switch (repeatMode) {
				case ALL_TRACKS:
					toastText = getString(R.string.repeat_is_off);
					setRepeatMode(RepeatMode.OFF, toastText);
					break;
					
				case OFF:
					toastText = getString(R.string.repeating_current_song);
					setRepeatMode(RepeatMode.ONE_TRACK, toastText);
					break;

				case ONE_TRACK:
					toastText = getString(R.string.repeating_all_songs);
					setRepeatMode(RepeatMode.ALL_TRACKS, toastText);
					break;

				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean consumed = true;
		int itemIndex = item.getItemId();
		if (itemIndex != -1) { 
			AudioItem audioItem;
			int actualIndex = listOffset + itemIndex;
			int groupId = item.getGroupId();
			// group ids are the ones used in onCreateContextMenu()
			switch (groupId) {
			case 1:
				if (ringtoneEnabled) {
					setItemAsSound(actualIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case 2:
				if (notificationEnabled) {
					setItemAsSound(actualIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case 3:
				if (alarmEnabled) {
					setItemAsSound(actualIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			case 4:
				// Share builds its text with buildListeningText and falls back to the app title;
				// with no playlist or no item, it shows a toast and starts no activity.
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(actualIndex);
						if (audioItem != null) {
							String text = buildListeningText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, 
										ActivityHelper.getAppTitle(this, themeId));
							}
							
							intent = new Intent(Intent.ACTION_SEND);
						    intent.setType("text/plain");
						    intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
				
			// Stores the item and shows dialog 3; the actual metadata fetch starts in
			// onPrepareDialog(3).
			case 6:
				if (playlist != null) {
					audioItem = playlist.getItem(actualIndex);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
				
			// Groups 11 and 12 download the item through the cache service, with autoplay true and
			// false respectively. Only downloadable items that are not live streams qualify, and
			// without a bound cache service the request becomes a DOWNLOAD intent instead.
			case 11:
				if (playlist != null) {
					AudioItem pendingItem = playlist.getItem(actualIndex);
					if (pendingItem != null) {
						if (pendingItem.isDownloadable() && !pendingItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(pendingItem.getUri(), false, true);
							} else {
								Intent intent = new Intent("azmah.music.classic.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("azmah.music.classic.extra.FROM_URI", pendingItem.getUri());
								intent.putExtra("azmah.music.classic.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem pendingItem = playlist.getItem(actualIndex);
					if (pendingItem != null) {
						if (pendingItem.isDownloadable() && !pendingItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(pendingItem.getUri(), false, false);
							} else {
								Intent intent = new Intent("azmah.music.classic.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("azmah.music.classic.extra.FROM_URI", pendingItem.getUri());
								intent.putExtra("azmah.music.classic.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
				
			case 13:
				// Cancelling a download needs the bound cache service; without one this does
				// nothing.
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem pendingItem = playlist.getItem(actualIndex);
					if (pendingItem != null) {
						audioCacheService.cancelDownload(pendingItem.getUri());
					}
				}
				break;

			case 14:
				playTrackAt(actualIndex);
				break;
				
			case 15:
				playTrackAt(actualIndex);
				break;
				
			// Pause and stop act only when the service plays this playlist and the selected row is
			// its current track; any other row is ignored.
			case 16:
				/* pause the item if it is the one playing */
				boolean selected = false;
				if ((audioService != null) && (playlist != null)) {
					Playlist queue = audioService.getPlaylist();
					selected = playlist.isSamePlaylist(queue);
					if (selected && playlist.isCurrentIndex(actualIndex)) {
						audioService.refreshPlaylist();
						audioService.setResumePending(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, 
								audioService.getClass());
						startService(intent);
					}
				}
				break;
				
			case 17:
				/* stop playing particular item */
				selected = false;
				if ((audioService != null) && (playlist != null)) {
					Playlist queue = audioService.getPlaylist();
					selected = playlist.isSamePlaylist(queue);
					if (selected && playlist.isCurrentIndex(actualIndex)) {
						audioService.refreshPlaylist();
						audioService.setResumePending(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, 
								audioService.getClass());
						startService(intent);
					}
				}
				break;
				
			case 18:
				/* reset the bookmark to the start of the track */
				boolean modified = false;
				if ((audioService != null) && (playlist != null)) {
					Playlist queue = audioService.getPlaylist();
					selected = playlist.isSamePlaylist(queue);
					if (selected && playlist.isCurrentIndex(actualIndex)) {
						audioService.refreshPlaylist();
						audioService.setResumePending(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemValue(playlist.getItemUri(actualIndex), 0);
						}
						modified = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemValue(playlist.getItemUri(actualIndex), 0);
						modified = true;
					}
				}
				
				if (modified) {
					// notify the list to refresh the list item
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
				
			// Deletes the cached copy through the bound cache service, or sends a DELETE intent
			// with the URI when none is bound.
			case 19:
				if (playlist != null) {
					audioItem = playlist.getItem(actualIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.getUri());
						} else {
							Intent intent = new Intent("azmah.music.classic.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("azmah.music.classic.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
				
			default:
				consumed = super.onContextItemSelected(item);
				break;
			}
		} else {
			consumed = super.onContextItemSelected(item);
		}
		
		return consumed;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.audio_list);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated layout keep its own ids, so lookups such as R.id.play and
			// R.id.track_title still find their views.
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView tv = (TextView) v.findViewById(R.id.track_title);
				if (tv != null) {
					// parseColor throws IllegalArgumentException on a malformed colour string;
					// catching it keeps the theme's colour.
					try {
						tv.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						// keep the default text color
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
        View view = findViewById(R.id.indicator_shuffle_box);
        if (view != null) {
        	view.setOnClickListener(this);
        }
        view = findViewById(R.id.indicator_repeat_box);
        if (view != null) {
        	view.setOnClickListener(this);
        }
		
		// -1 marks the theme as not yet chosen.
		if (themeId == -1) {
			themeId = ActivityHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			String themeName = "classic";
			
			ActivityHelper.setupActionBar(actionBar, false, themeHelper.getThemeResource(this, themeName));
			ActivityHelper.applyTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();
        registerForContextMenu(listView);
        
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio66841_background_image);
		}

		boolean expandFlag = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			String str = "got mLastBad7Html: " + this.lastBad7Html;
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending info fetch counts like a showing dialog, and either one forces a fresh
			// load below.
			expandFlag = (pendingItem != null) ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}

			// These three flags come back so the refresh item and spinner are rebuilt as they were
			// before recreation.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		startPending = false;
		// When the manager is idle, this activity decides how the playlist is obtained. An
		// expandable playlist is loaded, accepting a saved copy up to 24 hours old (24 × 60 × 60 ×
		// 1000 = 86,400,000 ms), or 0 when track info was open. A non-expandable playlist is built
		// from the resource arrays right away.
		if (!Audio66841_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio66841_track_types, 
					R.array.Audio66841_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				
				long maxAgeMillis;
				if (showingTrackInfo || expandFlag) {
					maxAgeMillis = 0;
				} else {
					/* 24 hours */
					maxAgeMillis = (long) 24 * 60 * 60 * 1000;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// build the playlist from the bundled track arrays
				playlist = new PlaylistBuilder(this)
						.setId("Audio66841/playlist_483263_499528_66841")
						.addTracks(this, 
								R.array.Audio66841_track_files, 
								R.array.Audio66841_track_titles, 
								R.array.Audio66841_track_descriptions,
								R.array.Audio66841_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC)
						.setShuffleMode(getShuffleMode())
						.setRepeatMode(getRepeatMode())
						.setOwnerClassName(getClass().getName())
						.build();
				refreshListView(listView);
			}
		} else {
			// The manager is mid-load or mid-expand, for instance across a rotation, so no new
			// request is sent. Expandability is recomputed only when there is no bundle to restore
			// it from, and the spinner reappears if an expand is running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio66841_track_types, 
						R.array.Audio66841_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio66841_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
        
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        WindowHelper.configureWindow(this);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int contextPosition = info.position;
		int actualPosition = listOffset + contextPosition;

		// group ids are handled in onContextItemSelected()
		if ((playlist != null) && playlist.isValidIndex(actualPosition)) { 
			AudioItem item = playlist.getItem(actualPosition);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title); 
			}

			if (ringtoneEnabled) {
				if (hasNoTelephony()) {
					menu.add(1, info.position, 0, 
							R.string.audio_context_menu_ringtone); 
				}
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
				menu.add(4, info.position, 0, 
					R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 3:
			// getting track info
			ProgressDialog progressDialog;
			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new ProgressCancelListener66841(this));
			break;
			
		case 2:
			// track info; onPrepareDialog is where the dialog contents are filled in
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new InfoOkListener(this))
				.setOnCancelListener(new InfoCancelListener66841(this))
				.create();
			break;
			
		case 0:
			dialog = DialogFactory.createDefaultDialog(this);
			break;
			
		default: 
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean consumed = false;
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
        	MenuItem shareMenuItem = menu.findItem(R.id.share);
        	if (shareMenuItem != null) {
		        ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
		        if (shareActionProvider != null) {
	        		shareActionProvider.setShareHistoryFileName("share_history.xml"); 
	        		
	        		Intent intent = buildShareIntent();
	        		shareActionProvider.setShareIntent(intent);
		        }
        	}
        } else {
        	menu.removeItem(R.id.share);
        }
		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		consumed = super.onCreateOptionsMenu(menu);

		return consumed;
	}
	
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		
		AudioService service = audioService;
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

	@Override
	protected void onListItemClick(ListView l, View v, int contextPosition, long id) {
		int actualPosition = listOffset + contextPosition;
		if (actualPosition >= 0) {
			playTrackAt(actualPosition);
		}
		
		super.onListItemClick(l, v, contextPosition, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, 
						audioService.getClass());
				startService(intent);
			}
			break;
	
		case R.id.refresh:
			// The scroll position is saved before expanding, so refreshListView can restore it
			// when the expanded playlist arrives.
			saveListPosition();
			expandPlaylist();
			break;
	
		case R.id.share:
			Intent intent = buildShareIntent();
			startActivity(intent);
			break;
			
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			consumed = false;
			break;
			
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			consumed = false;
			break;
			
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				consumed = false;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				consumed = false;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				consumed = false;
			}
			break;
			
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
				// Scrolls to the service's current index minus listOffset; for example, index 7
				// with offset 0 selects row 7. With no current track, or with another playlist
				// playing, a toast is shown instead.
				if (isPlayingCurrentPlaylist() && service.getPlaylist().getCurrentIndex() != -1) {
					getListView().setSelection(service.getPlaylist().getCurrentIndex() - listOffset);
					consumed = true;
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			break;
			
		default:
			consumed = false;
			break;
		}
	
		if (!consumed) {
			consumed = ActivityHelper.handleOptionsItemSelected(this, item);
		}
		if (!consumed) {
			consumed = super.onOptionsItemSelected(item);
		}
	
		return consumed;
	}
	
	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
		// The scroll position and current track are written on every pause, so refreshListView
		// restores them even after the process is gone.
		saveListPosition();
		
		retainingConfig = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text); 
				if (textView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));							
					}
				}
					
				// artist
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
					// don't display header, line or text
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				
				// album
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
					// don't display header, line or text
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				
				// year
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
					// don't display header, line or text
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}

				// shoutcast
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
					// don't display header, line or text
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}

				// description
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
					// don't display header, line or text
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted because the new description has not been laid out
						// yet; trackInfoScrollY is the offset saved before recreation.
						final ScrollView scrollView = 
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() { 
					            public void run() { 
						            scrollView.scrollTo(0, trackInfoScrollY);
						        } 
							});
						}
					}
				}
			}
		} else if (id == 3) {
			AudioItem item = this.pendingItem;
			if (item != null) {
				// For a live stream, a URI equal to lastBad7Html skips the network fetch and shows
				// empty metadata. Any other stream URI starts MetadataTask2.
				if (item.getType().isLiveStream()) {
					if (isDifferentFromLastHtml(item.getUri())) {
						pendingItem = item;
						MetadataCallback66841 metadataCallback = new MetadataCallback66841(this, item);
						MetadataTask2 metadataTask = new MetadataTask2(metadataCallback);
						infoTask = metadataTask;
						metadataTask.execute(item.getUri());
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoCallback66841 trackInfoCallback = new TrackInfoCallback66841(this, item);
					// Assets are opened through the AssetManager under the playlist folder when
					// there is one; for example, folder "tracks" and URI "a.mp3" open
					// "tracks/a.mp3". Other items are read by AudioFileLoader from their URI.
					if (item.isAsset()) {
						MetadataLoader metadataLoader = new MetadataLoader(trackInfoCallback);
						infoTask = metadataLoader;
						try {
							String name = item.getUri();
							String folder = (playlist != null) ? playlist.getFolder() : null;
							if ((folder != null) && !"".equals(folder)) {
								name = folder + "/" + name;
							}
							AssetFileDescriptor afd = 
									getAssets().openFd(name);
							metadataLoader.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();

							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new FileErrorRunnable(this, item));
							}
						}
					} else {
						AudioFileLoader fileLoader = new AudioFileLoader(trackInfoCallback);
						infoTask = fileLoader;
						fileLoader.execute(item.getUri());
					}
				}
			} else {
				// Without a pending item there is nothing to fetch, so UnableToGetInfoRunnable is
				// posted instead.
				if (handler != null) {
					handler.post(new UnableToGetInfoRunnable(this));
				}
			}
		}
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		MenuItem item = menu.findItem(R.id.shuffle_mode); 
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int itemIndex = (getShuffleMode() == ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				item = submenu.findItem(itemIndex);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		item = menu.findItem(R.id.repeat_mode); 
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				RepeatMode repeatMode = getRepeatMode();

				int itemIndex;
				switch (repeatMode) {
				case ALL_TRACKS:
					itemIndex = R.id.repeat_mode_all;
					break;
					
				case ONE_TRACK:
					itemIndex = R.id.repeat_mode_single;
					break;
					
				case OFF:
					itemIndex = R.id.repeat_mode_off;
					break;
					
				default:
					itemIndex = R.id.repeat_mode_off;
				}

				item = submenu.findItem(itemIndex);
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

		// Only expandable playlists are refreshed on return. An EXPANDED status triggers a new
		// expand, and SAVED reloads with a 24-hour limit; any other status does nothing.
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			
			PlaylistStatus status = Audio66841_PlaylistManager.getPlaylistStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = (long) 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeMillis);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The list state is only stored here; onResume applies it after the list has its adapter.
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
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBad7Html);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable); 
		savedInstanceState.putString("StatusText", this.statusText); 

	}

	@Override
	protected void onStart() {
		// Binds to the player service unless a bind is already established or pending, then
		// registers the three receivers and refreshes the seek bar from the service's current
		// state.
		super.onStart();
		
		ActivityTracker.onStart(this);

		ActionBar actionBar = getSupportActionBar();
		ActivityHelper.updateActionBar(actionBar, themeId);
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("azmah.music.classic.audio.action.START", null, this, AudioService.class);
			intent.putExtra("azmah.music.classic.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null. onStop unregisters
		// and nulls all three, so each start/stop pair registers each receiver exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("azmah.music.classic.broadcast.STATE_CHANGED");
			intentFilter.addAction("azmah.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("azmah.music.classic.broadcast.POSITION_CHANGED");
			intentFilter.addAction("azmah.music.classic.broadcast.TRACK_CHANGED");
			intentFilter.addAction("azmah.music.classic.broadcast.ERROR");
			
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio66841$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = 
					new IntentFilter("azmah.music.classic.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("azmah.music.classic.SetRingtoneService.ERROR");
			
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio66841$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = 
					new IntentFilter("azmah.music.classic.Audio66841.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("azmah.music.classic.Audio66841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("azmah.music.classic.Audio66841.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("azmah.music.classic.Audio66841.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("azmah.music.classic.Audio66841.PlaylistManager.broadcast.ERROR");
			
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio66841$PlaylistManagerReceiver(this);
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
			if (!Audio66841_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// Unbinds when bound or a bind is pending and clears both flags, so the next onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();

		ActivityTracker.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}
}
