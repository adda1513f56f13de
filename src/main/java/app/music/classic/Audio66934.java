/*
 * A list screen for one fixed playlist, with play, pause, previous and next controls, shuffle and
 * repeat switches, per-track context actions and a track info dialog. Playback runs in
 * AudioService: onStart binds to it and registers three receivers, onStop unbinds and unregisters
 * them, and commands go out as startService intents carrying the service's action names. The
 * playlist is loaded, expanded and saved by Audio66934_PlaylistManager through intents plus its
 * static current playlist, and the results come back to PlaylistManagerReceiver, which assigns the
 * playlist field and syncs the service. Shuffle and repeat modes live in a named shared
 * preferences file, while list position and dialog state go to the activity's own preferences and
 * the saved instance state.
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
import android.widget.ListAdapter;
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

public class Audio66934 extends SherlockListActivity implements View.OnClickListener {
   static boolean debugFlag = true;

   private static ThemeHelper themeHelper = new ThemeHelper();
   /**
    * Compared with a live stream's URI before its status is fetched, and carried through saved
    * instance state under LastBad7Html; volatile, so a write from any thread is seen by the next
    * read.
    */
   volatile String lastBad7Html;

   /**
    * Scroll offset of the track info description, captured in onSaveInstanceState only while that
    * dialog is showing and read back in onCreate with 0 as default.
    */
   int trackInfoScrollY;
   /**
    * File name passed with every load, expand and save request, so all three act on the same
    * stored playlist.
    */
   final static String DEFAULT_PLAYLIST_FILENAME = "Audio66934_playlist.json";

   /**
    * Set when progress is requested before the options menu has created the refresh item;
    * onCreateOptionsMenu then shows it. Saved in instance state so a recreated activity keeps a
    * pending spinner.
    */
   private boolean startProgressWhenReady;
   /**
    * Keeps the refresh item in the options menu; onCreate sets it only for a playlist that can be
    * expanded.
    */
   private boolean needRefreshAction;
   /**
    * The activity's own playlist, built in onCreate or installed by PlaylistManagerReceiver after
    * a load or expansion, and null until then.
    */
   Playlist playlist;
   private MenuItem refreshMenuItem;


   /**
    * List view state handed from onRestoreInstanceState to onResume, applied once and then
    * cleared.
    */
   private Parcelable listState;

   /**
    * -1 means the theme has not been resolved yet; onCreate looks it up only in that case.
    */
   int themeId = -1;
   private ImageView backgroundImage;

   boolean bound;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Last text given to setTrackTitle, kept even when the title view is missing. The service
    * receiver compares it with the no_track string, and it survives recreation under StatusText.
    */
   String statusText;
   /**
    * Found lazily; updateSeekBar looks it up again on every call and onStop clears it, so the next
    * start finds it in the current layout.
    */
   SeekBar seekBar;
   TextView timeCurrentView;
   private TextView timeTotalView;
   /**
    * The trackInfo fields hold the texts of the track info dialog: applyTrackInfo fills them,
    * onPrepareDialog shows each non-empty one, and all of them are saved and restored with
    * instance state.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * Read again from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * connected and bindRequested together keep onStart from binding twice. onStop clears both when
    * either one is set.
    */
   boolean connected = false;
   private boolean bindRequested = false;
   /**
    * Null when no service is available and after onDestroy. Code that uses it either checks for
    * null or first passes isPlayingCurrentPlaylist, which returns false while it is null.
    */
   AudioService audioService;
   /**
    * Each receiver is non-null exactly while it is registered: onStart creates and registers it
    * when null, and onStop unregisters and clears it.
    */
   private Audio66934$AudioServiceReceiver audioServiceReceiver;
   private Audio66934$SetRingtoneReceiver setRingtoneReceiver;
   private Audio66934$PlaylistManagerReceiver playlistManagerReceiver;

   /**
    * Each of the four context action switches gates both adding its menu entry and acting on the
    * chosen entry.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   /**
    * Chooses between attaching a share action provider to the options menu and removing the share
    * item.
    */
   private boolean shareProviderEnabled = true;
   boolean blinkVisible = false;


   /**
    * Display rotation captured at the end of onCreate.
    */
   private int rotation = -1;
   private ServiceConnection audioServiceConnection = new AudioServiceConnection66934(this);

   /**
    * One Toast is reused by showToast, so a new message replaces the text of the visible one
    * instead of queuing another toast.
    */
   private Toast toast = null;

   /**
    * When no cache service is bound, the cache context actions fall back to starting
    * AudioCacheService with an intent.
    */
   AudioCacheService audioCacheService;
   PlaylistLoader pendingRequest;
   private ServiceConnection cacheServiceConnection = new CacheServiceConnection66934(this);

   /**
    * Started when the player is paused and stopped for the other player states, so the current
    * time blinks only while paused.
    */
   ProgressIndicator timeBlinker = new ProgressIndicator(new TickerCallback66934(this));

   /**
    * Posted on the seek bar one second ahead by updateSeekBar while the service is playing.
    */
   Runnable progressRunnable = new ProgressUpdater66934(this);
   /**
    * True from onRetainNonConfigurationInstance until the next onPause.
    */
   private boolean retainingConfig;
   /**
    * Added to a list position to get a playlist index and subtracted for the reverse; with its
    * default of 0 the two are equal.
    */
   private int listOffset;
   /**
    * When set, the next refreshPlaylistView may start track 0 and then clears it; onCreate resets
    * it to false.
    */
   boolean needsRefresh;
   /**
    * Whether the track resources describe a playlist the manager must expand. It decides between
    * loading through the manager and building the list directly in onCreate, and guards saving in
    * onStop and reloading in onRestart.
    */
   private boolean playlistExpandable;

   /**
    * Builds "listening to" text for sharing. A title "T" with album "S" and artist "P" gives "T
    * (S, P)", and a shareable URI is added after a space. Without a title only the URI is used,
    * and a null item or an empty result gives "" (only non-empty text goes through listening_to).
    */
   private String
   describeItem(AudioItem item) {
      String publicText = "";

      if (item != null) {
         publicText = item.getTitle();
         if (publicText != null && publicText.length() > 0) {
            String src = item.getAlbum();
            boolean hasSrc = false;
            if (src != null && src.length() > 0) {
               hasSrc = true;
            }
            String provider = item.getArtist();
            boolean hasProvider = false;
            if (provider != null && provider.length() > 0) {
               hasProvider = true;
            }
            String additional = item.getYear();
            boolean hasAdditional = false;
            if (additional != null && additional.length() > 0) {
               hasAdditional = true;
            }
            // Only the parts present are joined. Title T with artist P and year Y but no album
            // gives T (P, Y); with album S as well it gives T (S, P, Y); with none of the three
            // the brackets are left off.
            if (hasSrc || hasProvider || hasAdditional) {
               publicText += " (";
               if (hasSrc) {
                  publicText += src;
                  if (hasProvider) {
                     publicText += ", " + provider;
                  }
                  if (hasAdditional) {
                     publicText += ", " + additional;
                  }
               }
               else if (hasProvider) {
                  publicText += provider;
                  if (hasAdditional) {
                     publicText += ", " + additional;
                  }
               }
               else if (hasAdditional) {
                  publicText += additional;
               }
               publicText += ")";
            }
            // The URI is appended only when the item reports it as shareable, separated by one
            // space.
            if (item.hasShareableUri()) {
               if (publicText.length() > 0) {
                  publicText += " ";
               }
               publicText += item.getUri();
            }
         }
         else {
            // An untitled item falls back to its URI, whether or not that URI is marked shareable.
            String uri = item.getUri();
            if (uri != null && uri.length() > 0) {
               publicText = item.getUri();
            }
            else {
               publicText = "";
            }
         }
      }
      return (publicText.length() > 0 ? getString(R.string.listening_to, publicText) : "");
   }

   /**
    * Checks run in a fixed order: external storage mounted, a playlist, a valid index, an item
    * that is not a live stream and, for the ringtone type only, a device with a phone radio. The
    * first failing check shows a long toast and stops. When all pass, SetRingtoneService is
    * started with the item, the playlist folder and the type, and its outcome comes back as a
    * broadcast to SetRingtoneReceiver. The type must be one of the three RingtoneManager types,
    * since two of the failure messages call getRingtoneTypeName, which throws for any other value.
    */
   private void
   setAsRingtone(int index, int context) {
      Playlist playlist = this.playlist;

      if ("mounted".equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
               item = playlist.getItem(index);
            }
            if (item != null) {
               if (item.getType().isLiveStream()) {
                  String message = getString(R.string.unable_to_set_live_stream,
                                             getRingtoneTypeName(context));
                  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
               }
               else if (!this.isGsmPhone() && context == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
               else {
                  Intent service = new Intent(this, SetRingtoneService.class);
                  service.putExtra("azmah.music.classic.SetRingtoneService.AUDIO_ITEM", item);
                  service.putExtra("azmah.music.classic.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                  service.putExtra("azmah.music.classic.SetRingtoneService.RINGTONE_TYPE", context);
                  startService(service);
               }
            }
            else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(context));
         Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Asks the playlist manager to load the stored playlist file, passing maxAge under the
    * MAX_AGE_MILLISECS extra; the answer arrives at PlaylistManagerReceiver as a loaded or
    * not-loaded broadcast.
    */
   private void
   loadPlaylist(long maxAge) {
      Intent notificationIntent = new Intent("azmah.music.classic.Audio66934.PlaylistManager.action.LOAD",
                                             null, this, Audio66934_PlaylistManager.class);
      notificationIntent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME",
                                  Audio66934.DEFAULT_PLAYLIST_FILENAME);
      notificationIntent.putExtra("azmah.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(notificationIntent);
   }

   /**
    * Creates the adapter on the first call and afterwards only hands it the current playlist, then
    * restores the list position savePlaybackState stored: first visible index and its pixel top,
    * both 0 when nothing was saved. Nothing happens without a list view.
    */
   void
   refreshPlaylistView(ListView listView) {
      if (listView != null) {
         if (this.getListAdapter() == null) {
            PlaylistAdapter playListAdapter = new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio66934);
            this.setListAdapter(playListAdapter);
         }
         else {
            PlaylistAdapter playListAdapter = (PlaylistAdapter)getListAdapter();
            if (playListAdapter != null) {
               playListAdapter.setPlaylist(this.playlist);
            }
         }

         SharedPreferences state = this.getPreferences(Context.MODE_PRIVATE);
         if (state != null) {
            int index = state.getInt("listIndex", 0);
            int top = state.getInt("listTop", 0);
            getListView().setSelectionFromTop(index, top);
         }

         // A pending refresh starts track 0 when the service is idle, or when it is active with a
         // different playlist; an active service already on this playlist keeps its track. The
         // flag is cleared either way, so one request plays at most once.
         if (needsRefresh && playlist != null && audioService != null) {
            boolean onlyTracksChanged = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isIdle() || (audioService.isActive() && !onlyTracksChanged)) {
               playTrack(0);
            }
            needsRefresh = false;
         }
      }
   }

   // Fills the track info fields, adding the stream's status page values when there are any.
   void
   applyTrackInfo(AudioItem item, StreamMetadata metadata) {
      // Metadata counts as present only when it is not the shared empty instance; the title then
      // becomes the track title, a blank line and the stream's song title, as in T, blank line, S.
      if (metadata != null && metadata != StreamMetadata.empty()) {
         String lineSeparator = System.getProperty("line.separator");
         if (metadata.getSongTitle().length() > 0) {
            trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
         }
         else {
            trackInfoTitle = item.getTitle();
         }
         // Five lines: online or offline depending on a non-zero stream status, current and unique
         // listeners, peak listeners, maximum listeners and bitrate.
         trackInfoShoutcast = new StringBuilder().
            append(metadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
                                                   : getString(R.string.metadata_status_offline)).
            append(lineSeparator).
            append(getString(R.string.metadata_current_listeners,
                             Integer.valueOf(metadata.getCurrentListeners()),
                             Integer.valueOf(metadata.getUniqueListeners()))).
            append(lineSeparator).
            append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners()))).
            append(lineSeparator).
            append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners()))).
            append(lineSeparator).
            append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate()))).
            toString();
      }
      else {
         trackInfoTitle = item.getTitle();
         trackInfoShoutcast = "";
      }
      // Artist, album and year are always cleared, so onPrepareDialog hides those three sections
      // for info built here.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.getDescription();
   }

   /**
    * Item whose info is being fetched. It is saved under GettingTrackInfo, and a restored one
    * makes onCreate request the playlist with a max age of 0.
    */
   AudioItem pendingItem;
   /**
    * Running metadata task for pendingItem; onDestroy cancels it.
    */
   MetadataListener pendingTask;
   /**
    * Whether the track info dialog is up; restored in onCreate, and it decides whether the
    * description scroll offset is saved.
    */
   boolean showingTrackInfo;
   /**
    * Content view of dialog 2, inflated in onCreateDialog and searched by onPrepareDialog and
    * onSaveInstanceState.
    */
   private View trackInfoView;
   /**
    * Cancelled and cleared in onStop.
    */
   MetadataListener trackInfoTask;
   /**
    * Bound to the looper of the thread that constructs the activity, so posted runnables run on
    * that thread.
    */
   private final Handler handler = new Handler();

   /**
    * Clears the pending request first, so a state save after this point no longer stores the item
    * under GettingTrackInfo, then posts the item and metadata to TrackInfoReadyRunnable.
    */
   void
   startTrackInfoLoad(AudioItem audioItem, StreamMetadata metadata) {
      pendingTask = null;
      pendingItem = null;

      if (handler != null) {
         handler.post(new TrackInfoReadyRunnable(this, audioItem, metadata));
      }
   }

   /**
    * Any mode other than SHUFFLE shows the off icon; nothing happens when the indicator is not in
    * the layout.
    */
   private void
   updateShuffleIndicator(ShuffleMode mode) {
      ImageView icon = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if (icon != null) {
         switch (mode) {
            case SEQUENTIAL:
               icon.setImageDrawable(this.getResources().
                  getDrawable(R.drawable.ic_indicator_shuffle_off));
               break;
            case SHUFFLE:
               icon.setImageDrawable(this.getResources().
                  getDrawable(R.drawable.ic_indicator_shuffle_on));
               break;
            default:
               icon.setImageDrawable(this.getResources().
                  getDrawable(R.drawable.ic_indicator_shuffle_off));
               break;
         }
      }
   }

   /**
    * Applies the mode to the activity's playlist and to the service's, shuffling when switching
    * on, then updates the icon, stores the mode under PLAYLIST_MODE where getShuffleMode reads it,
    * and toasts a non-empty message.
    */
   private void
   setShuffleMode(ShuffleMode mode, String message) {
      if (playlist != null) {
         playlist.setShuffleMode(mode);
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
         if (mode == ShuffleMode.SHUFFLE) {
            // The service playlist is shuffled on its own only when hasSameOrder reports false;
            // when it reports true, the service copy is left in the order the activity's playlist
            // now has.
            boolean serviceFollowsActivity = false;
            if (playlist != null) {
               serviceFollowsActivity = servicePlaylist.hasSameOrder(playlist);
            }
            if (!serviceFollowsActivity) {
               servicePlaylist.shuffle();
            }
         }
      }
      updateShuffleIndicator(mode);

      SharedPreferences state =
         this.getSharedPreferences("azmah.music.classic.AudioActivity",
                                   Context.MODE_PRIVATE);
      if (state != null) {
         SharedPreferences.Editor editor = state.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   private void
   updateRepeatIndicator(RepeatMode mode) {
      ImageView icon = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (icon != null) {
         switch (mode) {
            case OFF:
               icon.setImageDrawable(this.getResources().
                  getDrawable(R.drawable.ic_indicator_repeat_off));
               break;
            case ONE_TRACK:
               icon.setImageDrawable(this.getResources().
                  getDrawable(R.drawable.ic_indicator_repeat_one));
               break;
            case ALL_TRACKS:
               icon.setImageDrawable(this.getResources().
                  getDrawable(R.drawable.ic_indicator_repeat_all));
               break;
            default:
               icon.setImageDrawable(this.getResources().
                  getDrawable(R.drawable.ic_indicator_repeat_off));
               break;
         }
      }
   }

   /**
    * Same pattern as setShuffleMode for the repeat mode: service first, then the activity's
    * playlist, the icon, the REPEAT_MODE preference and an optional toast.
    */
   private void
   setRepeatMode(RepeatMode mode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.setRepeatMode(mode);
      }
      updateRepeatIndicator(mode);

      SharedPreferences state =
         this.getSharedPreferences("azmah.music.classic.AudioActivity",
                                   Context.MODE_PRIVATE);
      if (state != null) {
         SharedPreferences.Editor editor = state.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Exactly one of play and pause is visible when both exist. Pause shows only when playing is
    * true and the service holds this playlist, so playing true with the service on another
    * playlist still shows play.
    */
   void
   updatePlayPauseButtons(boolean playing) {
      boolean isPlaying = playing && isPlayingCurrentPlaylist();
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         if (isPlaying) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (isPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * True only with a bound cache service, a non-empty URI and an existing file at the path the
    * cache service gives for that URI.
    */
   boolean
   isCached(String uri) {
      return (audioCacheService != null && uri != null && uri.length() > 0 &&
              new File(audioCacheService.getItemPath(uri)).exists());
   }

   /**
    * True only for non-null text that differs from lastBad7Html: with lastBad7Html null, any
    * non-null text counts as new, and null text never does.
    */
   boolean
   differsFromLastHtml(String html) {
      boolean newHtml = false;
      if (html != null) {
         if (!html.equals(lastBad7Html)) {
            newHtml = true;
         }
      }
      return (newHtml);
   }

   /**
    * Marks the index current, then, with a service present, hands it the playlist, clears any
    * pending resume and starts its play action with that index. The item comes from the list
    * adapter, so the index must be one the adapter holds. Without a service only the current index
    * changes.
    */
   void
   playTrack(int index) {
      AudioItem item = null;
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }

      ListAdapter adapter = this.getListAdapter();
      item = (AudioItem)adapter.getItem(index);
      if (item != null) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
            audioService.setResumePending(false);

            Intent notificationIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            notificationIntent.putExtra("azmah.music.classic.extra.TRACK_INDEX", index);
            startService(notificationIntent);

            // Dropping the cached title view makes the next setTrackTitle look it up again and
            // lets updateSeekBar take the title from the service.
            trackTitleView = null;
            // If the connection is not up yet the same intent is used to bind as well; otherwise
            // the seek bar is refreshed at once.
            if (!connected) {
               bindRequested = true;
               bindService(notificationIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
               updateSeekBar();
            }
         }
      }
   }

   // Keeps the service's playlist and current track in step with a newly loaded playlist.
   void
   syncServicePlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.ensureInitialized();
            // When the service still holds the activity's current playlist object, no track
            // position is carried over and only the player state is copied below.
            if (!servicePlaylist.isSameInstance(playlist)) {
               // A service playing a different playlist is left alone entirely, including its
               // playlist.
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
               int savedTrack = servicePlaylist.getCurrentIndex();
               // The service's saved index is kept only if its item matches the service's current
               // item. Otherwise the current item is searched in the new playlist, first as an
               // item and then by URI, so an item at index 4 before a reload that now sits at 2 is
               // found at 2.
               if (savedTrack == -1 ||
                   !AudioItem.isSameItem(servicePlaylist.getItem(savedTrack), audioService.getCurrentItem())) {
                  AudioItem audioItem = audioService.getCurrentItem();
                  if (audioItem != null) {
                     savedTrack = newPlaylist.indexOf(audioItem);
                     if (savedTrack == -1) {
                        savedTrack = newPlaylist.indexOfUri(audioItem.getUri());
                     }
                  }
                  else {
                     savedTrack = -1;
                  }
               }
               // An index of -1 or one out of range leaves the new playlist's current index as it
               // was.
               if (newPlaylist.isValidIndex(savedTrack)) {
                  newPlaylist.setCurrentIndex(savedTrack);
               }
            }
            newPlaylist.setPlayerState(audioService.getPlayerState());
         }
         // A service with no playlist, or one that passed the checks above, gets the new playlist.
         audioService.setPlaylist(newPlaylist);
         audioService.refreshPlaylist();
      }
   }

   private void
   showToast(String msg) {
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
    * Maps the three RingtoneManager types to their display names and throws
    * IllegalArgumentException for any other value.
    */
   private String
   getRingtoneTypeName(int context) {
      String name = "";
      switch (context) {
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
            throw new IllegalArgumentException("Invalid type: " + context);
      }
      return (name);
   }

   /**
    * Both time setters look the view up lazily and do nothing when it is not in the layout.
    */
   private void
   setTotalTime(String time) {
      if (timeTotalView == null) {
         timeTotalView = (TextView)findViewById(R.id.time_total);
      }
      if (timeTotalView != null) {
         timeTotalView.setText(time);
      }
   }

   final void setCurrentTime(String time) {
      if (timeCurrentView == null) {
         timeCurrentView = (TextView)findViewById(R.id.time_current);
      }
      if (timeCurrentView != null) {
         timeCurrentView.setText(time);
      }
   }

   /**
    * Builds an empty playlist with the fixed id and the saved modes, makes it the manager's
    * current playlist, and sends an EXPAND request naming the resource arrays for files, titles,
    * descriptions and types plus the file to save to afterwards. An expanded broadcast, or an
    * error broadcast with ERROR_EXPANDING, takes down the spinner started here.
    */
   final void
   expandPlaylist() {
      Intent notificationIntent = new Intent("azmah.music.classic.Audio66934.PlaylistManager.action.EXPAND",
                                             null, this.getApplicationContext(), Audio66934_PlaylistManager.class);
      PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
      String publicText = "Audio66934/playlist_483263_499528_66934";
      Playlist playlist = playlistBuilder.
         setId(publicText).
            setExpandMode(ExpandMode.AUTOMATIC).
            setShuffleMode(getShuffleMode()).
            setRepeatMode(getRepeatMode()).
            setOwnerClassName(this.getClass().getName()).
            build();
      if (playlist != null) {
         // The static current playlist is set before the intent is sent, since the request itself
         // carries no playlist.
         Audio66934_PlaylistManager.setCurrentPlaylist(playlist);
         notificationIntent.putExtra("azmah.music.classic.PlaylistManager.extra.FILES_RES_ID",
                                     R.array.Audio66934_track_files);
         notificationIntent.putExtra("azmah.music.classic.PlaylistManager.extra.TITLES_RES_ID",
                                     R.array.Audio66934_track_titles);
         notificationIntent.putExtra("azmah.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                     R.array.Audio66934_track_descriptions);
         notificationIntent.putExtra("azmah.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                     R.array.Audio66934_track_types);
         notificationIntent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME",
                                     Audio66934.DEFAULT_PLAYLIST_FILENAME);
         notificationIntent.putExtra("azmah.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
         startService(notificationIntent);
         showRefreshProgress();
      }
      else {
         // When no playlist could be built, the list is shown again with the playlist it already
         // has.
         Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
         refreshPlaylistView(getListView());
      }
   }

   /**
    * Stores the text before touching the view, so statusText is current even when the title view
    * is missing.
    */
   final void
   setTrackTitle(String title) {
      this.statusText = title;
      if (trackTitleView == null) {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }
   
   /**
    * Reads REPEAT_MODE from the shared preferences, defaulting to OFF when absent. valueOf never
    * returns null, so the fallbacks to the playlist and the service apply only when no preferences
    * object is returned; a stored name matching no constant throws.
    */
   final RepeatMode
   getRepeatMode() {
      RepeatMode repeatMode = null;
      SharedPreferences preferences =
         this.getSharedPreferences("azmah.music.classic.AudioActivity", Context.MODE_PRIVATE);
      if (preferences != null) {
         String name =
            preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
         repeatMode = RepeatMode.valueOf(name);
      }
      if (repeatMode == null) {
         if (playlist != null) {
            repeatMode = playlist.getRepeatMode();
         }
         else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
         }
         else {
            repeatMode = RepeatMode.OFF;
         }
      }
      return (repeatMode);
   }

   /**
    * Same as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
    */
   final ShuffleMode
   getShuffleMode() {
      ShuffleMode playlistMode = null;
      SharedPreferences preferences =
         this.getSharedPreferences("azmah.music.classic.AudioActivity", Context.MODE_PRIVATE);
      if (preferences != null) {
         String name =
            preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
         playlistMode = ShuffleMode.valueOf(name);
      }
      if (playlistMode == null) {
         if (playlist != null) {
            playlistMode = playlist.getShuffleMode();
         }
         else if (audioService != null) {
            playlistMode = audioService.getShuffleMode();
         }
         else {
            playlistMode = ShuffleMode.SEQUENTIAL;
         }
      }
      return (playlistMode);
   }

   /**
    * Records the first visible row and its child's pixel top, 0 when no row is laid out, for
    * refreshPlaylistView to restore. These go to the activity's own preferences, not the file
    * holding the modes. With a playlist, its player state and current index are stored as well.
    */
   private void
   savePlaybackState() {
      int listIndex = this.getListView().getFirstVisiblePosition();
      View v = this.getListView().getChildAt(0);
      int listTop = (v == null) ? 0 : v.getTop();

      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor state = preferences.edit();
         if (state != null) {
            state.putInt("listIndex", listIndex);
            state.putInt("listTop", listTop);
            if (playlist != null) {
               state.putString("playerState", playlist.getPlayerState().name());
               int currentTrack = playlist.getCurrentIndex();
               state.putInt("currentTrack", currentTrack);
            }
            state.commit();
         }
      }
   }

   /**
    * True only when both a service and a playlist exist and the service's playlist is the same
    * playlist as the activity's.
    */
   final boolean
   isPlayingCurrentPlaylist() {
      boolean nowPlaying = false;
      if (audioService != null && playlist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         nowPlaying = playlist.isSamePlaylist(servicePlaylist);
      }
      return (nowPlaying);
   }
   
   /**
    * True when no telephony manager is returned or the device reports a phone type other than
    * none; it gates both the ringtone entry and the ringtone action.
    */
   private boolean
   isGsmPhone() {
      TelephonyManager phoneManager =
         (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return (phoneManager == null ||
              phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   /**
    * With a prepared service, the text is listening_to around its now-playing text, followed by a
    * space and the current item's URI when shareable, so now-playing S with URI u gives
    * listening_to(S) then u. The no_track text is never quoted. Without a prepared service the
    * playlist's current item is described instead, and an empty result falls back to listening_to
    * with the app title.
    */
   private Intent
   createShareIntent() {
      Intent shareIntent = null;
      String shareText = "";
      String artistTrackText = "";
      String publicText = "";
      if (audioService != null && audioService.isPrepared()) {
         String title = audioService.getNowPlayingText();
         if (title != null && title.length() > 0 &&
             !title.equals(getString(R.string.no_track))) {
            artistTrackText = this.getString(R.string.listening_to, title);
         }
         AudioItem item = audioService.getCurrentItem();
         if (item != null && item.hasShareableUri()) {
            if (artistTrackText.length() > 0) {
               artistTrackText += " ";
            }
            artistTrackText += item.getUri();
         }
         publicText = artistTrackText;
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1) {
         AudioItem playlistItem = playlist.getCurrentItem();
         artistTrackText = describeItem(playlistItem);
         publicText = artistTrackText;
      }
      if (publicText.length() == 0) {
         publicText = this.getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeId));
      }
      shareText = publicText;

      shareIntent = new Intent(Intent.ACTION_SEND);
      if (shareIntent != null) {
         shareIntent.setType("text/plain");
         shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
      }

      return (shareIntent);
   }

   /**
    * Shows the spinner on the refresh item when the menu exists; otherwise remembers the request
    * for onCreateOptionsMenu.
    */
   private void
   showRefreshProgress() {
      if (refreshMenuItem != null) {
         refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
         startProgressWhenReady = false;
      }
      else {
         startProgressWhenReady = true;
      }
   }

   /**
    * Also drops any remembered request, so a finished expansion does not bring up a spinner later.
    */
   final void
   hideRefreshProgress() {
      if (refreshMenuItem != null) {
         refreshMenuItem.setActionView(null);
      }
      startProgressWhenReady = false;
   }

   /**
    * The blinker is stopped only once the time view has been found; the time text is then forced
    * visible whatever the blinker last did.
    */
   void
   stopTimeBlinking() {
      if (timeBlinker != null && timeCurrentView != null) {
         timeBlinker.stop();
         timeCurrentView.setVisibility(View.VISIBLE);
      }
   }

   void
   resetSeekBar() {
      if (seekBar == null) {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTime("0:00");
   }

   /**
    * Enables the bar only when the service plays this playlist. With a prepared player it sets the
    * maximum to the duration and shows position and total, a -1 from the service shown as 0:00,
    * and while playing schedules progressRunnable one second later; an unprepared player shows 0.
    * The seek listener and play/pause buttons are refreshed on each call.
    */
   final void
   updateSeekBar() {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
               int duration = audioService.getDuration();
               seekBar.setMax(duration);
               // Fills the title from the service after playTrack or onStop dropped the cached
               // title view.
               if (trackTitleView == null) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               int timeCurrent = audioService.getCurrentPosition();
               if (timeCurrent != -1) {
                  seekBar.setProgress(timeCurrent);
                  setCurrentTime(TimeFormatter.format(timeCurrent));
               }
               else {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
               int timeTotal = audioService.getDuration();
               if (timeTotal != -1) {
                  setTotalTime(TimeFormatter.format(timeTotal));
               }
               else {
                  setTotalTime("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressRunnable, 1000);
               }
            }
            else {
               seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBarListener66934(this));
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else {
            seekBar.setEnabled(false);
         }
      }
   }

   /**
    * Sets the manager's current playlist before sending SAVE, since the request carries only the
    * file name.
    */
   final void
   savePlaylist() {
      Intent notificationIntent = new Intent("azmah.music.classic.Audio66934.PlaylistManager.action.SAVE",
                                             null, this, Audio66934_PlaylistManager.class);
      notificationIntent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME",
                                  Audio66934.DEFAULT_PLAYLIST_FILENAME);

      Audio66934_PlaylistManager.setCurrentPlaylist(playlist);

      startService(notificationIntent);
   }

   void
   startTimeBlinking() {
      if (timeBlinker != null) {
         timeBlinker.start();
      }
   }

   void
   updateModeIndicators() {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   @Override
   protected void
   onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      ActivityTracker.onBackPressed(this);
      super.onBackPressed();
   }

   /**
    * Dispatches control clicks by view id. Play hands the playlist to the service and starts its
    * play action at the playlist's current index, 0 without a playlist; pause and stop only send
    * the matching actions.
    */
   @Override
   public void
   onClick(View v) {
      if (v != null) {
         int id = v.getId();
         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.refreshPlaylist();

               Intent notificationIntent = new Intent(audioService.getPlayAction(),
                                                      null, this, audioService.getClass());
               notificationIntent.putExtra("azmah.music.classic.extra.TRACK_INDEX",
                                           (playlist != null) ? playlist.getCurrentIndex() : 0);
               notificationIntent.putExtra("azmah.music.classic.extra.PLAYER_TYPE", 0);
               startService(notificationIntent);
            }
         }
         else if (id == R.id.pause) {
            if (audioService != null) {
               Intent notificationIntent = new Intent(audioService.getPauseAction(), null,
                                                      this, audioService.getClass());
               startService(notificationIntent);
            }
         }
         else if (id == R.id.stop) {
            if (audioService != null) {
               Intent notificationIntent = new Intent(audioService.getStopAction(), null,
                                                      this, audioService.getClass());
               startService(notificationIntent);
            }
         }
         else if (id == R.id.prev) {
            // Previous and next go through the service when it plays this playlist; otherwise only
            // the local current index moves and the list is redrawn.
            if (this.isPlayingCurrentPlaylist()) {
               Intent notificationIntent = new Intent(audioService.getPreviousAction(),
                                                      null, this, audioService.getClass());
               startService(notificationIntent);
            }
            else if (playlist != null) {
               playlist.previous();
               BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
               Intent notificationIntent = new Intent(audioService.getNextAction(),
                                                      null, this, audioService.getClass());
               startService(notificationIntent);
            }
            else if (playlist != null) {
               playlist.next(AdvanceReason.MANUAL);
               BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle_box) {
            ShuffleMode mode = getShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
               setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
               setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat_box) {
            RepeatMode mode = getRepeatMode();
            // Each click steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
            }
         }
      }
   }

   /**
    * The item id is the list position and the group id names the action, as set by
    * onCreateContextMenu; an id of -1 goes to the superclass. Position 3 with listOffset 0 acts on
    * playlist index 3. Known groups return true even when they find nothing to do.
    */
   @Override
   public boolean
   onContextItemSelected(android.view.MenuItem item) {
      boolean handled = false;
      int index = item.getItemId();
      if (index != -1) {
         Intent shareIntent = null;
         index += listOffset;

         int context = item.getGroupId();
         // Groups 1 to 3 set the track as ringtone, notification or alarm sound, each only when
         // its switch allows it.
         switch (context) {
            case 1:
               if (ringtoneEnabled) {
                  setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
               }
               break;

            case 2:
               if (notificationEnabled) {
                  setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
               }
               break;

            case 3:
               if (alarmEnabled) {
                  setAsRingtone(index, RingtoneManager.TYPE_ALARM);
               }
               break;

            case 4:
               if (!shareEnabled) {
                  break;
               }
               // Shares the described item, or the app title when the description comes back
               // empty.
               String artistTrackText = "";
               Playlist playlist = this.playlist;
               if (playlist != null) {
                  AudioItem playlistItem = playlist.getItem(index);
                  if (playlistItem != null) {
                     String publicText = describeItem(playlistItem);
                     artistTrackText = publicText;
                     if (artistTrackText.length() == 0) {
                        artistTrackText = this.getString(R.string.listening_to,
                                                         ActivityHelper.getAppTitle(this, themeId));
                     }
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     if (shareIntent != null) {
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, artistTrackText);
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (shareIntent != null) {
                  startActivity(shareIntent);
               }
               break;

            case 6:
               playlist = this.playlist;
               if (playlist != null) {
                  AudioItem playlistItem = playlist.getItem(index);
                  if (playlistItem != null) {
                     boolean isStream = playlistItem.getType().isLiveStream();
                     // Shows the progress dialog; onPrepareDialog for id 3 then starts fetching
                     // info for pendingItem.
                     pendingItem = playlistItem;
                     showDialog(3);
                  }
               }
               break;

            case 11:
               playlist = this.playlist;
               if (playlist != null) {
                  AudioItem playlistItem = playlist.getItem(index);
                  // Downloads apply only to downloadable items that are not live streams; group 11
                  // asks for autoplay and group 12 does not.
                  if (playlistItem != null &&
                      playlistItem.isDownloadable() && !playlistItem.getType().isLiveStream()) {
                     if (audioCacheService != null) {
                        audioCacheService.downloadFile(playlistItem.getUri(), false, true);
                     }
                     else {
                        Intent notificationIntent = new Intent("azmah.music.classic.AudioCache.action.DOWNLOAD", null,
                                                               this.getApplicationContext(),
                                                               AudioCacheService.class);
                        notificationIntent.putExtra("azmah.music.classic.extra.FROM_URI", playlistItem.getUri());
                        notificationIntent.putExtra("azmah.music.classic.extra.AUTOPLAY", true);
                        startService(notificationIntent);
                     }
                  }
               }
               break;

            case 12:
               playlist = this.playlist;
               if (playlist != null) {
                  AudioItem playlistItem = playlist.getItem(index);
                  if (playlistItem != null &&
                      playlistItem.isDownloadable() && !playlistItem.getType().isLiveStream()) {
                     if (audioCacheService != null) {
                        audioCacheService.downloadFile(playlistItem.getUri(), false, false);
                     }
                     else {
                        Intent notificationIntent = new Intent("azmah.music.classic.AudioCache.action.DOWNLOAD", null,
                                                               this.getApplicationContext(),
                                                               AudioCacheService.class);
                        notificationIntent.putExtra("azmah.music.classic.extra.FROM_URI", playlistItem.getUri());
                        notificationIntent.putExtra("azmah.music.classic.extra.AUTOPLAY", false);
                        startService(notificationIntent);
                     }
                  }
               }
               break;

            case 13:
               playlist = this.playlist;
               // Cancelling needs a bound cache service; without one nothing is sent.
               if (playlist != null && audioCacheService != null) {
                  AudioItem playlistItem = playlist.getItem(index);
                  if (playlistItem != null) {
                     audioCacheService.cancelDownload(playlistItem.getUri());
                  }
               }
               break;

            case 14:
               playTrack(index);
               break;

            case 15:
               playTrack(index);
               break;

            case 16:
               if (audioService != null) {
                  playlist = this.playlist;
                  if (playlist != null) {
                     // Pause and stop act only when the row is the current track of the playlist
                     // the service holds.
                     boolean currentTrack =
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                     if (currentTrack) {
                        audioService.refreshPlaylist();
                        audioService.setResumePending(false);
                        Intent notificationIntent = new Intent(audioService.getPauseAction(), null,
                                                               this, audioService.getClass());
                        startService(notificationIntent);
                     }
                  }
               }
               break;

            case 17:
               if (audioService != null) {
                  playlist = this.playlist;
                  if (playlist != null) {
                     boolean currentTrack =
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                     if (currentTrack) {
                        audioService.refreshPlaylist();
                        audioService.setResumePending(false);
                        Intent notificationIntent = new Intent(audioService.getStopAction(), null,
                                                               this, audioService.getClass());
                        startService(notificationIntent);
                     }
                  }
               }
               break;

            case 18:
               if (audioService != null) {
                  playlist = this.playlist;
                  if (playlist != null) {
                     boolean processed = true;
                     boolean currentTrack =
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                     // For the current track the service seeks to 0 and the cached value is reset;
                     // for other tracks only the cached value is reset. The list is redrawn only
                     // when one of these happened.
                     if (currentTrack) {
                        audioService.refreshPlaylist();
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                           audioCacheService.setItemValue(playlist.getItemUri(index), 0);
                        }
                     }
                     else if (audioCacheService != null) {
                        audioCacheService.setItemValue(playlist.getItemUri(index), 0);
                     }
                     else {
                        processed = false;
                     }
                     if (processed) {
                        BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                        if (adapter != null) {
                           adapter.notifyDataSetChanged();
                        }
                     }
                  }
               }
               break;

            case 19:
               playlist = this.playlist;
               if (playlist != null) {
                  AudioItem playlistItem = playlist.getItem(index);
                  if (playlistItem != null) {
                     // Deletes the cached file directly, or through a DELETE intent when no cache
                     // service is bound.
                     if (audioCacheService != null) {
                        audioCacheService.deleteItem(playlistItem.getUri());
                     }
                     else {
                        Intent notificationIntent = new Intent("azmah.music.classic.AudioCache.action.DELETE", null,
                                                               this.getApplicationContext(),
                                                               AudioCacheService.class);
                        notificationIntent.putExtra("azmah.music.classic.extra.FROM_URI", playlistItem.getUri());
                        startService(notificationIntent);
                     }
                  }
               }
               break;

            default:
               return (super.onContextItemSelected(item));
         }

         handled = true;
      }
      else {
         handled = super.onContextItemSelected(item);
      }

      return (handled);
   }

   /**
    * Sets up the layout and controls, restores dialog and title state, then obtains the playlist.
    * An expandable playlist is requested from the manager unless the manager is already loading or
    * expanding; any other playlist is built at once from the resource arrays and shown.
    */
   @Override
   public void
   onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      this.setContentView(R.layout.audio_list);

      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated controls keep their own root id.
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
         else {
            TextView trackTitle = (TextView)inflated.findViewById(R.id.track_title);
            if (trackTitle != null) {
               // parseColor throws IllegalArgumentException for an unknown colour string, in which
               // case the layout's colour stays.
               try {
                  trackTitle.setTextColor(Color.parseColor("#bebebe"));
               }
               catch (IllegalArgumentException ex) {}
            }
         }
      }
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
      ImageButton button = (ImageButton)findViewById(R.id.prev);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton)findViewById(R.id.next);
      if (button != null) {
         button.setOnClickListener(this);
      }
      View indicatorBox = this.findViewById(R.id.indicator_shuffle_box);
      if (indicatorBox != null) {
         indicatorBox.setOnClickListener(this);
      }
      indicatorBox = this.findViewById(R.id.indicator_repeat_box);
      if (indicatorBox != null) {
         indicatorBox.setOnClickListener(this);
      }

      if (themeId == -1) {
         themeId = ActivityHelper.getThemeId(this);
      }
      ActionBar actionBar = this.getSupportActionBar();
      if (actionBar != null) {
         ActivityHelper.setupActionBar(actionBar, false, themeHelper.getThemeResource(this, "classic"));
         ActivityHelper.applyTheme(this, actionBar, themeId);
      }

      final ListView listView = this.getListView();
      this.registerForContextMenu(listView);

      backgroundImage = (ImageView)findViewById(R.id.background_image);
      if (backgroundImage != null) {
         ImageLoader.loadImage(backgroundImage,
                              this.getResources(),
                              R.drawable.audio66934_background_image);
      }

      boolean showTrackInfo = false;
      // Each key read here is written by onSaveInstanceState; a restored pendingItem means a track
      // info fetch was under way.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBad7Html = savedInstanceState.getString("LastBad7Html");

         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null) {
            showTrackInfo = true;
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
            this.setTrackTitle(statusText);
         }

         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      needsRefresh = false;
      if (!Audio66934_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio66934_track_types, R.array.Audio66934_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            boolean doDownload = true;
            // A max age of 0 is passed while track info is showing or pending, the longer age
            // otherwise.
            doDownload = !showingTrackInfo && !showTrackInfo;
            loadPlaylist(doDownload ? 86400000L : 0L);
         }
         else {
            PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
            playlist = 
               (playlistBuilder.setId("Audio66934/playlist_483263_499528_66934").
               addTracks(this, R.array.Audio66934_track_files,
                  R.array.Audio66934_track_titles,
                  R.array.Audio66934_track_descriptions,
                  R.array.Audio66934_track_types).
               setExpandMode(ExpandMode.AUTOMATIC).
               setShuffleMode(getShuffleMode()).
               setRepeatMode(getRepeatMode()).
               setOwnerClassName(getClass().getName()).
               build());
            refreshPlaylistView(listView);
         }
      }
      else {
         // While the manager is busy, a fresh start still works out whether the refresh action is
         // needed; a recreated activity keeps the restored flags.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio66934_track_types, R.array.Audio66934_track_files);
            needRefreshAction = playlistExpandable;
         }
         // An expansion under way shows the spinner, now or once the menu exists.
         if (Audio66934_PlaylistManager.isExpanding(this)) {
            showRefreshProgress();
         }
      }

      // Volume keys adjust the music stream while this screen is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      ActivityTracker.onCreate(this,
                               (LinearLayout)this.findViewById(R.id.contentLayout));

      WindowHelper.configureWindow(this);
      WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
      if (windowManager != null) {
         Display display = windowManager.getDefaultDisplay();
         if (display != null) {
            rotation = display.getRotation();
         }
      }
   }

   /**
    * Offers actions for the long-pressed row, using the list position as item id and the action
    * code as group id, which onContextItemSelected reads back. The track info entry is added only
    * when the row has an item, and the ringtone entry only on a device with a phone radio.
    */
   @Override
   public void
   onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
      int index = info.position + listOffset;
      Playlist playlist = this.playlist;
      if (playlist != null) {
         if (playlist.isValidIndex(index)) {
            AudioItem playlistItem = playlist.getItem(index);
            if (playlistItem != null) {
               menu.setHeaderTitle(playlistItem.getTitle());
               menu.add(6, info.position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isGsmPhone()) {
               menu.add(1, info.position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
               menu.add(2, info.position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
               menu.add(3, info.position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
               menu.add(4, info.position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
         }
      }
   }

   /**
    * Dialog 2 inflates a fresh info view each time it is created and keeps it in trackInfoView for
    * onPrepareDialog; dialog 3 is an indeterminate progress dialog with its own cancel listener.
    */
   @Override
   protected Dialog
   onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
         case 0:
            dialog = DialogFactory.createDefaultDialog(this);
            break;

         case 2:
            LayoutInflater inflater = LayoutInflater.from(this);

            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            dialog = builder.setTitle(R.string.track_info_dialog_title).
               setView(trackInfoView).
               setPositiveButton(android.R.string.ok, new TrackInfoOkListener66934(this)).
               setOnCancelListener(new TrackInfoCancelListener66934(this)).
               create();
            break;

         case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new GettingTrackInfoCancelListener(this));
            break;

         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return (dialog);
   }

   /**
    * The share intent is built here from the track of this moment and given to the share provider.
    * The refresh item is kept only when needRefreshAction is set, and a spinner requested earlier
    * is shown now that the item exists.
    */
   @Override
   public boolean
   onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getSupportMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (this.shareProviderEnabled) {
         MenuItem shareMenuItem = menu.findItem(R.id.share);
         if (shareMenuItem != null) {
            ShareActionProvider shareActionProvider =
               (ShareActionProvider)shareMenuItem.getActionProvider();
            if (shareActionProvider != null) {
               shareActionProvider.setShareHistoryFileName("share_history.xml");
               Intent shareIntent = createShareIntent();
               shareActionProvider.setShareIntent(shareIntent);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      inflater.inflate(R.menu.default_options_menu, menu);

      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            showRefreshProgress();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return (super.onCreateOptionsMenu(menu));
   }

   /**
    * Cancels an unfinished metadata fetch and drops the service reference, so later callbacks find
    * no service.
    */
   @Override
   protected void onDestroy() {
      ActivityTracker.onDestroy(this);
      super.onDestroy();

      AudioService audioService = this.audioService;

      if (pendingTask != null) {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingItem = null;
      this.audioService = null;

      if (backgroundImage != null) {
         backgroundImage.setImageDrawable(null);
         backgroundImage.setBackgroundDrawable(null);
         backgroundImage = null;
      }
   }

   /**
    * A tap plays the tapped row's playlist index.
    */
   @Override
   protected void
   onListItemClick(ListView l, View v, int position, long id) {
      int index = listOffset;
      index += position;
      if (index >= 0) {
         playTrack(index);
      }
      super.onListItemClick(l, v, position, id);
   }

   @Override
   public boolean
   onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch (item.getItemId()) {
         case R.id.stop: {
            if (this.audioService != null) {
               Intent notificationIntent = new Intent(this.audioService.getStopAction(), null,
                                                      this, this.audioService.getClass());
               startService(notificationIntent);
            }
            handled = true;
            break;
         }

         case R.id.refresh: {
            savePlaybackState();
            expandPlaylist();
            handled = true;
            break;
         }
         case R.id.share: {
            final Intent shareIntent = this.createShareIntent();
            startActivity(shareIntent);
            handled = true;
            break;
         }
         case R.id.shuffle_mode_on: {
            this.setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         }
         case R.id.shuffle_mode_off: {
            this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
         }
         // Repeat choices apply only when a playlist exists; otherwise they pass on to the helpers
         // below.
         case R.id.repeat_mode_off: {
            if (playlist != null) {
               this.setRepeatMode(RepeatMode.OFF, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_single: {
            if (playlist != null) {
               this.setRepeatMode(RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_all: {
            if (playlist != null) {
               this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         }
         // Scrolls to the service's current index less listOffset when it plays this playlist and
         // has a current track; otherwise a toast says there is none. isPlayingCurrentPlaylist
         // returning true ensures the service is not null here.
         case R.id.goto_current_track: {

            if (playlist != null) {
               AudioService audioService = this.audioService;
               if (isPlayingCurrentPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
                  getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - listOffset);
                  handled = true;
                  break;
               }
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }
      }

      // Items not handled here go to ActivityHelper first, then to the superclass.
      if (!handled) {
         handled = ActivityHelper.handleOptionsItemSelected(this, item);
         if (!handled) {
            handled = super.onOptionsItemSelected(item);
         }
      }

      return (handled);
   }

   /**
    * The list position is saved on every pause, so refreshPlaylistView can restore it after a
    * reload.
    */
   @Override
   protected void
   onPause() {
      ActivityTracker.onPause(this);
      super.onPause();
      savePlaybackState();
      retainingConfig = false;
   }

   /**
    * For dialog 2, fills the title, with a placeholder when empty, and shows each of the five
    * sections only when its field is non-empty; a section is its heading, divider line and text.
    * For dialog 3, it starts fetching info for pendingItem.
    */
   @Override
   protected void
   onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == 2) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView trackInfoItem;
            String publicText;
            TextView titleTextView =
               (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
               if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                  publicText = trackInfoTitle;
                  titleTextView.setText(publicText);
               }
               else {
                  publicText = getString(R.string.track_has_no_title);
                  titleTextView.setText(publicText);
               }
            }
            boolean showSection = false;
            View artistHeadingView =
               trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView =
               trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView =
               (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               showSection = true;
            }
            if (showSection) {
               if (artistHeadingView != null) {
                  artistHeadingView.setVisibility(View.VISIBLE);
               }
               if (artistLineView != null) {
                  artistLineView.setVisibility(View.VISIBLE);
               }
               trackInfoItem = artistTextView;
               if (trackInfoItem != null) {
                  trackInfoItem.setText(trackInfoArtist);
                  trackInfoItem.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (artistHeadingView != null) {
                  artistHeadingView.setVisibility(View.GONE);
               }
               if (artistLineView != null) {
                  artistLineView.setVisibility(View.GONE);
               }
               if (artistTextView != null) {
                  artistTextView.setVisibility(View.GONE);
               }
            }
            showSection = false;
            View albumHeadingView =
               trackInfoView.findViewById(R.id.album_heading);
            View albumLineView =
               trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView =
               (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               showSection = true;
            }
            if (showSection) {
               if (albumHeadingView != null) {
                  albumHeadingView.setVisibility(View.VISIBLE);
               }
               if (albumLineView != null) {
                  albumLineView.setVisibility(View.VISIBLE);
               }
               trackInfoItem = albumTextView;
               if (trackInfoItem != null) {
                  trackInfoItem.setText(trackInfoAlbum);
                  trackInfoItem.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (albumHeadingView != null) {
                  albumHeadingView.setVisibility(View.GONE);
               }
               if (albumLineView != null) {
                  albumLineView.setVisibility(View.GONE);
               }
               if (albumTextView != null) {
                  albumTextView.setVisibility(View.GONE);
               }
            }
            showSection = false;
            View yearHeadingView =
               trackInfoView.findViewById(R.id.year_heading);
            View yearLineView =
               trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView =
               (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               showSection = true;
            }
            if (showSection) {
               if (yearHeadingView != null) {
                  yearHeadingView.setVisibility(View.VISIBLE);
               }
               if (yearLineView != null) {
                  yearLineView.setVisibility(View.VISIBLE);
               }
               trackInfoItem = yearTextView;
               if (trackInfoItem != null) {
                  trackInfoItem.setText(trackInfoYear);
                  trackInfoItem.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (yearHeadingView != null) {
                  yearHeadingView.setVisibility(View.GONE);
               }
               if (yearLineView != null) {
                  yearLineView.setVisibility(View.GONE);
               }
               if (yearTextView != null) {
                  yearTextView.setVisibility(View.GONE);
               }
            }
            showSection = false;
            View shoutcastHeadingView =
               trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView =
               trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView =
               (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               showSection = true;
            }
            if (showSection) {
               if (shoutcastHeadingView != null) {
                  shoutcastHeadingView.setVisibility(View.VISIBLE);
               }
               if (shoutcastLineView != null) {
                  shoutcastLineView.setVisibility(View.VISIBLE);
               }
               trackInfoItem = shoutcastTextView;
               if (trackInfoItem != null) {
                  trackInfoItem.setText(trackInfoShoutcast);
                  trackInfoItem.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (shoutcastHeadingView != null) {
                  shoutcastHeadingView.setVisibility(View.GONE);
               }
               if (shoutcastLineView != null) {
                  shoutcastLineView.setVisibility(View.GONE);
               }
               if (shoutcastTextView != null) {
                  shoutcastTextView.setVisibility(View.GONE);
               }
            }
            showSection = false;
            View descriptionHeadingView =
               trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView =
               trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView =
               (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               showSection = true;
            }
            if (showSection) {
               if (descriptionHeadingView != null) {
                  descriptionHeadingView.setVisibility(View.VISIBLE);
               }
               if (descriptionLineView != null) {
                  descriptionLineView.setVisibility(View.VISIBLE);
               }
               trackInfoItem = descriptionTextView;
               if (trackInfoItem != null) {
                  trackInfoItem.setText(trackInfoDescription);
                  trackInfoItem.setVisibility(View.VISIBLE);
                  // The saved scroll offset is applied by a runnable posted to the scroll view, so
                  // it runs later on the UI thread, after the new text has been set.
                  final ScrollView descriptionScrollView =
                     (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (descriptionScrollView != null) {
                     descriptionScrollView.post(new ScrollRestorer(this, descriptionScrollView));
                  }
               }
            }
            else {
               if (descriptionHeadingView != null) {
                  descriptionHeadingView.setVisibility(View.GONE);
               }
               if (descriptionLineView != null) {
                  descriptionLineView.setVisibility(View.GONE);
               }
               if (descriptionTextView != null) {
                  descriptionTextView.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == 3) {
         AudioItem pendingItem = this.pendingItem;
         if (pendingItem != null) {
            boolean isStream = pendingItem.getType().isLiveStream();
            if (isStream) {
               // A stream whose URI equals lastBad7Html skips the metadata task and is shown at
               // once with empty metadata; any other stream starts MetadataTask2 on its URI.
               if (differsFromLastHtml(pendingItem.getUri())) {
                  this.pendingItem = pendingItem;
                  StreamInfoCallback streamInfoCallback = new StreamInfoCallback(this, pendingItem);
                  MetadataTask2 metadataTask = new MetadataTask2(streamInfoCallback);
                  pendingTask = metadataTask;
                  metadataTask.execute(new String[] { pendingItem.getUri() });
               }
               else {
                  startTrackInfoLoad(pendingItem, StreamMetadata.empty());
               }
            }
            else {
               this.pendingItem = pendingItem;
               TrackInfoCallback66934 trackInfoCallback = new TrackInfoCallback66934(this, pendingItem);
               if (pendingItem.isAsset()) {
                  MetadataLoader metadataTask = new MetadataLoader(trackInfoCallback);
                  pendingTask = metadataTask;
                  try {
                     String uri = pendingItem.getUri();
                     String folder = (playlist != null) ? playlist.getFolder() : null;
                     // Asset URIs are relative to the playlist folder, so folder music with URI
                     // a.mp3 opens music/a.mp3.
                     if (folder != null && !"".equals(folder)) {
                        uri = folder + "/" + uri;
                     }
                     AssetFileDescriptor fd = this.getAssets().openFd(uri);
                     metadataTask.execute(new AssetFileDescriptor[] { fd });
                  }
                  catch (IOException ex) {
                     // On a failed open the request fields are cleared, but the local item is
                     // still passed to the error runnable.
                     ex.printStackTrace();
                     pendingTask = null;
                     this.pendingItem = null;

                     if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this, pendingItem));
                     }
                  }
               }
               else {
                  AudioFileLoader metadataTask = new AudioFileLoader(trackInfoCallback);
                  pendingTask = metadataTask;
                  metadataTask.execute(new String[] { pendingItem.getUri() });
               }
            }
         }
         else {
            // With no item to fetch info for, the failure runnable is posted instead.
            if (handler != null) {
               handler.post(new UnableToGetInfoRunnable(this));
            }
         }
      }
   }

   /**
    * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
    * is shown.
    */
   @Override
   public boolean
   onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
      if (shuffleMenu != null) {
         SubMenu subMenu = shuffleMenu.getSubMenu();
         if (subMenu != null) {
            int id = R.id.shuffle_mode_off;
            ShuffleMode mode = getShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
               id = R.id.shuffle_mode_off;
            }
            else {
               id = R.id.shuffle_mode_on;
            }
            MenuItem menuItem = subMenu.findItem(id);
            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }
      MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
      if (repeatMenu != null) {
         SubMenu subMenu = repeatMenu.getSubMenu();
         if (subMenu != null) {
            int id = R.id.repeat_mode_off;
            RepeatMode mode = getRepeatMode();
            switch (mode) {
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
                  break;
            }
            MenuItem menuItem = subMenu.findItem(id);
            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }
      return (super.onPrepareOptionsMenu(menu));
   }

   /**
    * Back from being stopped, an expandable playlist is refreshed: an EXPANDED status expands it
    * again, a SAVED status reloads it, and other statuses leave it.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
         ActivityTracker.onRestart();
         PlaylistStatus status = Audio66934_PlaylistManager.getPlaylistStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void
   onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      listState = savedInstanceState.getParcelable("listState");
   }

   /**
    * Restores the list state saved before recreation once, then drops it.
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
      return (super.onRetainNonConfigurationInstance());
   }

   /**
    * Writes each key that onCreate reads back. The description scroll offset is captured only
    * while the info dialog is showing.
    */
   @Override
   public void
   onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      listState = getListView().onSaveInstanceState();
      outState.putParcelable("listState", listState);
      if (pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      outState.putString("LastBad7Html", lastBad7Html);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         View descriptionView = trackInfoView.findViewById(R.id.scrollview);
         if (descriptionView != null) {
            trackInfoScrollY = descriptionView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * Binds to AudioService with the START action unless already connected or a bind is pending,
    * registers the three receivers that are not yet registered, and refreshes the seek bar.
    */
   @Override
   protected void onStart() {
      super.onStart();
      ActivityTracker.onStart(this);
      ActivityHelper.updateActionBar(this.getSupportActionBar(), themeId);
      playerType = PodcastPreferences.getPlayerType(this);
      if (!connected && !bindRequested) {
         bindRequested = true;

         Intent notificationIntent = new Intent("azmah.music.classic.audio.action.START", null,
                                                this, AudioService.class);
         notificationIntent.putExtra("azmah.music.classic.extra.PLAYER_TYPE", 0);
         bindService(notificationIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      if (audioServiceReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("azmah.music.classic.broadcast.STATE_CHANGED");
         intentFilter.addAction("azmah.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("azmah.music.classic.broadcast.POSITION_CHANGED");
         intentFilter.addAction("azmah.music.classic.broadcast.TRACK_CHANGED");
         intentFilter.addAction("azmah.music.classic.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new Audio66934$AudioServiceReceiver(this);
         if (audioServiceReceiver != null) {
            registerReceiver(audioServiceReceiver, intentFilter);
         }
      }
      if (setRingtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("azmah.music.classic.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("azmah.music.classic.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver = new Audio66934$SetRingtoneReceiver(this);
         if (setRingtoneReceiver != null) {
            registerReceiver(setRingtoneReceiver, intentFilter);
         }
      }
      if (playlistManagerReceiver == null) {
         IntentFilter intentFilter =
            new IntentFilter("azmah.music.classic.Audio66934.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("azmah.music.classic.Audio66934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("azmah.music.classic.Audio66934.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("azmah.music.classic.Audio66934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("azmah.music.classic.Audio66934.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new Audio66934$PlaylistManagerReceiver(this);
         if (playlistManagerReceiver != null) {
            registerReceiver(playlistManagerReceiver, intentFilter);
         }
      }

      updateSeekBar();
   }

   /**
    * Undoes onStart: saves an expandable playlist unless the manager is already saving or
    * expanding, cancels trackInfoTask, unbinds, unregisters the receivers and drops cached views
    * so the next start finds them again.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if (playlistExpandable && !Audio66934_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      // The service is unbound once a bind was requested, even before the connection arrives.
      // Clearing both flags lets the next onStart bind again.
      if (connected || bindRequested) {
         unbindService(audioServiceConnection);
         connected = false;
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
      AudioService audioService = this.audioService;
   }
}
