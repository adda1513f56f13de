/*
 * Shows a playlist built from the package's array resources and controls its playback through a
 * bound AudioService. onCreate either builds the list directly or, when Playlist.isExpandable says
 * so, asks the playlist manager service to load a saved JSON copy. onStart binds the audio service
 * and registers three broadcast receivers, and onStop saves the list, unbinds the service and
 * unregisters the receivers. User actions from buttons, list clicks and the context and options
 * menus become intents or direct calls on the audio, cache, ringtone and playlist manager
 * services. Results come back through the receivers into shared fields such as playlist,
 * audioService, seekBar and statusText. Shuffle and repeat modes are kept in shared preferences
 * and copied onto both the activity's list and the service's list.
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

/**
 * Audio track selector.
 */
public class Audio66957
    extends SherlockListActivity
    implements View.OnClickListener
{
    /**
     * Set when the configuration is changing.
     */
    private boolean configChanging;

    /**
     * The offset of the playlist in the list, if any
     */
    private int listOffset;

    /**
     * Receives notifications from the audio service.
     */
    private Audio66957$AudioServiceReceiver audioServiceReceiver;

    /**
     * Reference to the refresh menu item, if there is one.
     */
    private MenuItem refreshMenuItem;

    /**
     * If true and the refresh action is being displayed, show the progress indicator.
     */
    private boolean progressPending;

    /**
     * Set to true to display the refresh action.
     */
    private boolean refreshPending;

    /**
     * If true, the "Set as Ringtone" context menu option is enabled.
     */
    private boolean ringtoneEnabled = true;

    /**
     * If true, the "Set as Notification Sound" context menu option is enabled.
     */
    private boolean notificationEnabled = true;

    /**
     * If true, the "Set as Alarm Sound" context menu option is enabled.
     */
    private boolean alarmEnabled = true;

    /**
     * If true, the "Share" context menu option is enabled.
     */
    private boolean shareEnabled = true;

    /**
     * If true, the "Share" menu option is enabled.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Receives notifications from the ringtone service.
     */
    private Audio66957$SetRingtoneReceiver ringtoneReceiver;

    /**
     * Auto-start flag.
     */
    static boolean autoStart = true;

    /**
     * The audio playlist.
     */
    Playlist playlist;

    /**
     * The audio service.
     */
    AudioService audioService;

    /**
     * Pending audio item.
     * <p>
     * This data field contains the latest track info item for which information is
     * currently being gathered.
     */
    AudioItem pendingItem;

    /**
     * Receives notifications from the playlist manager.
     */
    private Audio66957$PlaylistManagerReceiver playlistReceiver;

    /**
     * If <code>true</code>, we are in the process of binding to the service.
     */
    boolean bindingFlag;

    /**
     * The audio cache service.
     */
    AudioCacheService cacheService;

    /**
     * If <code>true</code>, a call to bindService has been made and we are either
     * waiting for the callback or the service has been bound successfully
     */
    private boolean bindRequested;

    /**
     * If <code>true</code>, we are bound to the audio service.
     */
    boolean serviceBound;

    /**
     * If <code>true</code>, we are currently displaying the track info dialog.
     */
    boolean showingTrackInfo;

    /**
     * Holds a reference to the track info view.
     */
    private View trackInfoView;

    /**
     * Holds the track info title text.
     */
    String trackInfoTitle;

    /**
     * Holds the track info album text.
     */
    String trackInfoAlbum;

    /**
     * Holds the track info artist text.
     */
    String trackInfoArtist;

    /**
     * Holds the track info year text.
     */
    String trackInfoYear;

    /**
     * Holds the shoutcast information.
     */
    String trackInfoShoutcast;

    /**
     * Holds the track info description text.
     */
    String trackInfoDescription;

    /**
     * Holds the vertical scroll position within the scroll view.
     */
    int trackInfoScrollY;

    /**
     * Dirty flag.
     */
    boolean blinkVisible = false;

    /**
     * Stored so that we can restore scroll position.
     */
    private Parcelable listState;

    /**
     * Set to <code>true</code> when we should resume playback once the list is refreshed.
     */
    boolean pendingResume;

    /**
     * UI thread handler.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Used to load the a playlist from the playlist manager.
     */
    private PlaylistLoader pendingLoader;

    /**
     * If <code>true</code>, the playlist manager has saved a playlist and may be expanded.
     */
    private boolean playlistExpandable;

    /**
     * The value of {@link Display#getRotation()} at the time we were created.
     */
    private int displayRotation = -1;

    /**
     * Connection to the audio service.
     */
    private ServiceConnection audioConnection = new AudioServiceConnection66957(this);

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new CacheServiceConnection66957(this);

    /**
     * Blinks the current time while playback is paused.
     */
    ProgressIndicator timeBlinker = new ProgressIndicator(new BlinkRunnable(this));

    /**
     * Used to track audio progress.
     */
    SeekBar seekBar;

    /**
     * The current position in the track.
     */
    TextView currentTimeView;

    /**
     * The total duration of the current track.
     */
    private TextView totalTimeView;

    /**
     * The current track title display.
     */
    private TextView trackTitleView;

    /**
     * Updates the progress bar periodically.
     */
    Runnable progressUpdater = new SeekBarUpdater(this);

    /**
     * ListView backgroundImageView
     */
    private ImageView backgroundImageView;

    /**
     * Currently selected theme.
     */
    int themeId = -1;

    /**
     * The play button.
     */
    private ImageButton playButton;

    /**
     * The pause button.
     */
    private ImageButton pauseButton;

    /**
     * The active player type.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Helper for setting the background image.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();

    /**
     * Status text to display in the track title view
     */
    String statusText;

    /**
     * Audio Toast
     */
    private Toast toast = null;

    /**
     * The last page checked for track info.
     */
    volatile String lastPageHtml;

    /**
     * Pending metadata acquisition task.
     */
    MetadataListener trackInfoTask;

    /**
     * Pending track list task.
     */
    CacheSyncTask trackListTask;

    /**
     * Dispatches on the clicked view's id. Play, pause and stop act only when the service is
     * bound. Previous and next go through the service when it is playing this list; otherwise they
     * only move the list's own current index. The shuffle and repeat boxes cycle their modes.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int id = view.getId();

            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    // The service gets this list before the play intent starts, so it plays from
                    // the activity's list. TRACK_INDEX is the list's current index, or 0 when
                    // there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    Intent intent = new Intent(this, audioService.getClass());
                    intent.setAction(audioService.getPlayAction());
                    int trackIndex = 0;
                    if(playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("azmah.music.classic.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("azmah.music.classic.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }

            }
            else if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(this, audioService.getClass());
                    intent.setAction(audioService.getStopAction());
                    startService(intent);
                }
            }
            else if(id == R.id.prev)
            {
                // isPlayingPlaylist returns true only when audioService is non-null, so the
                // getClass and getPreviousAction calls never run without a service.
                if(isPlayingPlaylist())
                {
                    Intent intent = new Intent(this, audioService.getClass());
                    intent.setAction(audioService.getPreviousAction());
                    startService(intent);
                }
                else if(playlist != null)
                {
                    // When the service plays nothing from this list, previous only moves the
                    // highlighted index and redraws the rows; playback does not start.
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.next)
            {
                if(isPlayingPlaylist())
                {
                    Intent intent = new Intent(this, audioService.getClass());
                    intent.setAction(audioService.getNextAction());
                    startService(intent);
                }
                else if(playlist != null)
                {
                    // AdvanceReason.MANUAL marks the step as user-driven, the same way previous
                    // moves the local index without starting playback.
                    playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.indicator_shuffle_box)
            {
                // Any mode other than SEQUENTIAL counts as shuffled, so one tap always switches
                // between exactly two states.
                ShuffleMode currentMode = getPlaylistMode();
                if(currentMode == ShuffleMode.SEQUENTIAL)
                {
                    this.setShuffleMode(
                        ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    this.setShuffleMode(
                        ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat_box)
            {
                RepeatMode currentMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each step persists the
                // new mode and shows its toast through setRepeatMode.
                switch(currentMode)
                {
                    case OFF:
                        this.setRepeatMode(
                            RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        this.setRepeatMode(
                            RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        this.setRepeatMode(
                            RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets an item in the playlist as the default ringtone
     *
     * @param   entryIndex      The entry index.
     * @param   soundType       One of:<ul>
     *                              <li>{@link RingtoneManager#TYPE_RINGTONE}</li>
     *                              <li>{@link RingtoneManager#TYPE_NOTIFICATION}</li>
     *                              <li>{@link RingtoneManager#TYPE_ALARM}</li>
     *                          </ul>
     */
    private void setAsSound(int entryIndex, int soundType)
    {
        // Setting a sound needs mounted external storage. In every other storage state the user
        // gets a toast naming the sound type, and no service is started.
        String state = Environment.getExternalStorageState();

        if(Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem entry = null;

            if(playlist != null)
            {
                // An index outside the list leaves entry null, which leads to the
                // could_not_get_selected_item toast.
                if(playlist.isValidIndex(entryIndex))
                {
                    entry = playlist.getItem(entryIndex);
                }

                if(entry != null)
                {
                    // Live streams have no file to copy, so they are refused with a toast naming
                    // the requested sound type.
                    if(entry.getType().isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream,
                                                   getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if(isGsmPhone() || soundType != RingtoneManager.TYPE_RINGTONE)
                    {
                        // Only the ringtone type needs a phone radio (see isGsmPhone);
                        // notification and alarm sounds are always allowed. The service receives
                        // the item, the list's folder and the type, and reports back with a
                        // RINGTONE_SET or ERROR broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("azmah.music.classic.SetRingtoneService.AUDIO_ITEM", entry);
                        intent.putExtra("azmah.music.classic.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("azmah.music.classic.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // getSoundTypeName throws IllegalArgumentException for any type other than ringtone,
            // notification or alarm, so callers must pass one of those three.
            String message = getString(R.string.unable_to_set_no_external_storage,
                                       getSoundTypeName(soundType));

            Toast.makeText(this,
                           message,
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Requests a playlist from the playlist manager service.
     *
     * @param   maxAge  The maximum amount of time (in milliseconds)  since the the
     *                  playlist file was last saved.
     */
    private void loadPlaylist(long maxAge)
    {
        // The reply comes later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // playlistReceiver. The file name matches the one used by expandPlaylist and savePlaylist,
        // so all three work on the same saved file.
        final Intent intent = new Intent("azmah.music.classic.Audio66957.PlaylistManager.action.LOAD", null,
                                         this, Audio66957_PlaylistManager.class);

        intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", "Audio66957_playlist.json");
        // The callers pass either one day, which is 1000 * 60 * 60 * 24 = 86,400,000 ms, or 0 when
        // the track info dialog was open or pending in onCreate.
        intent.putExtra("azmah.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Refreshes the audio item list view.
     *
     * @param   listView    The list view.
     */
    private void refreshList(ListView listView)
    {
        // A null list view makes the whole method do nothing, including the pendingResume handling
        // below.
        if(listView != null)
        {
            // The first call creates the adapter with this list. Later calls swap the playlist
            // into the existing adapter, which must therefore be a PlaylistAdapter.
            if(getListAdapter() == null)
            {
                ListAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio66957);
                setListAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if(adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restores the first visible row and its pixel offset written by saveListPosition;
            // missing keys give 0 and 0, the top of the list. The scroll goes to getListView, not
            // to the parameter.
            SharedPreferences properties = getPreferences(MODE_PRIVATE);
            if(properties != null)
            {
                int index = properties.getInt("listIndex", 0);
                int top = properties.getInt("listTop", 0);
                ListView lv = this.getListView();
                lv.setSelectionFromTop(index, top);
            }

            // pendingResume starts track 0 only when the service is stopped, or playing or paused
            // on a different list. A service already paused on this list stays paused. The flag is
            // cleared only once both the playlist and the service exist.
            if(pendingResume)
            {
                if(playlist != null && audioService != null)
                {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                    if(audioService.isIdle() || (audioService.isActive() && !sameList))
                    {
                        playTrack(0);
                     }

                    pendingResume = false;
                }
            }
        }
    }

    /**
     * Posts the track info to the UI thread.
     *
     * @param   item        The audio item.
     * @param   trackInfo   The stream metadata, or <code>null</code>.
     */
    private void postTrackInfo(AudioItem item, StreamMetadata trackInfo)
    {
        // The task and pending item are cleared before posting, so a new track info request can
        // start while the result is still queued for the UI thread.
        trackInfoTask = null;
        pendingItem = null;

        if(uiHandler != null)
        {
            uiHandler.post(new TrackInfoRunnable66957(this, item, trackInfo));
        }
    }

    /**
     * Updates the shuffle mode indicator.
     *
     * @param   mode    The shuffle mode.
     */
    private void updateShuffleIndicator(ShuffleMode mode)
    {
        // The indicator is looked up on every call, and a missing view simply skips the update.
        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if(indicatorShuffle != null)
        {
            switch(mode)
            {
                // SEQUENTIAL and any mode other than SHUFFLE both show the off icon, so only
                // SHUFFLE lights the indicator.
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(
                                          getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;

                case SHUFFLE:
                    indicatorShuffle.setImageDrawable(
                                          getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;

                default:
                    indicatorShuffle.setImageDrawable(
                                          getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Sets the shuffle mode.
     *
     * @param   mode    The shuffle mode.
     *
     * @param   message The message to display in a toast
     */
    private void setShuffleMode(ShuffleMode mode, String message)
    {
        if(playlist != null)
        {
            // Choosing SHUFFLE reshuffles the activity's list every time, even if it was already
            // shuffled.
            playlist.setShuffleMode(mode);

            if(mode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;

        if(audioService != null)
        {
            svcPlaylist = audioService.getPlaylist();
        }

        // The service's list also gets the mode. When shuffling, it is shuffled only if
        // hasSameOrder says its order differs from the freshly shuffled activity list. A list that
        // already matches, such as the very list that syncServicePlaylist handed over, is left as
        // it is.
        if(svcPlaylist != null)
        {
            svcPlaylist.setShuffleMode(mode);

            if(mode == ShuffleMode.SHUFFLE)
            {
                if(playlist != null)
                {
                    if(!svcPlaylist.hasSameOrder(playlist))
                    {
                        svcPlaylist.shuffle();
                    }
                }
                else
                {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // The stored name is what getPlaylistMode reads back later, and that getter ranks
        // preferences above the live lists. commit writes synchronously before the toast appears.
        SharedPreferences prefs = getSharedPreferences("azmah.music.classic.AudioActivity",
                                                       MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Options menu callers pass null, so only the indicator-box taps produce a toast.
        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Updates the repeat mode indicator.
     *
     * @param   mode    The repeat mode.
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if(indicatorRepeat != null)
        {
            switch(mode)
            {
                case OFF:
                    indicatorRepeat.setImageDrawable(
                                        getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;

                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(
                                        getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;

                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(
                                        getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;

                default:
                    indicatorRepeat.setImageDrawable(
                                        getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode.
     *
     * @param   mode    The repeat mode.
     *
     * @param   message The message to display in a toast
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if(audioService != null)
        {
            // Unlike shuffle, repeat needs no reordering: the service and the activity's list
            // simply both receive the mode.
            audioService.setRepeatMode(mode);
        }

        if(playlist != null)
        {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIndicator(mode);

        // The mode is stored under REPEAT_MODE as its enum name, which getRepeatMode later parses
        // with valueOf.
        SharedPreferences prefs = getSharedPreferences("azmah.music.classic.AudioActivity",
                                                       MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Updates the play and pause buttons on the bottom of the screen.
     *
     * @param   isPlaying   <code>true</code> to indicate that we are playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only while the service is playing this list, so playback of
        // another list leaves the play button visible. Exactly one of the two buttons is visible
        // after each call.
        boolean shouldShowPauseButton =
            isPlaying && isPlayingPlaylist();

        // The buttons are looked up lazily because this can run from a receiver before onCreate
        // has cached them, or after the view has changed.
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if(shouldShowPauseButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if(shouldShowPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Compares oldPage with the current value of lastPageHtml to see if it is new.
     *
     * @param   oldPage     The page to check.
     */
    private boolean isNewPage(String oldPage)
    {
        // A null page is never new, and a page equal to lastPageHtml is not new either.
        // onPrepareDialog fetches stream metadata only when this returns true.
        return(oldPage != null && !oldPage.equals(lastPageHtml));
    }

    /**
     * Initiates playback of an on-demand track.
     *
     * @param   trackIndex  The track index.
     */
    private void playTrack(int trackIndex)
    {
        if(playlist != null)
        {
            // The index is set before the service receives the list, so the service and the list
            // rows agree on the current track.
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is read through the list adapter, so this needs the adapter that refreshList
        // sets up. trackIndex must be a valid adapter position.
        AudioItem item = (AudioItem)getListAdapter().getItem(trackIndex);
        if(item != null)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                audioService.setResumePending(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                                           this, audioService.getClass());
                intent.putExtra("azmah.music.classic.extra.TRACK_INDEX", trackIndex);
                // Unlike the play button, this intent carries no PLAYER_TYPE extra and always
                // starts at the chosen index.
                this.startService(intent);

                // Dropping the cached title view makes updateSeekBar look it up again and set the
                // title from the service's now-playing text once the track is prepared.
                trackTitleView = null;

                // When the service is not bound yet, the same intent is used to bind.
                // bindRequested is set so that onStart does not bind a second time and onStop
                // unbinds.
                if(!serviceBound)
                {
                    bindRequested = true;
                    this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Displays a Toast with the specified message.
     *
     * @param   message    The message to display.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            // One Toast is kept and reused, so quick successive mode changes replace the text on
            // screen instead of queuing several toasts.
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Returns the human-readable name for a ringtone type
     *
     * @param   soundType   The ringtone type, see setAsSound().
     */
    private String getSoundTypeName(int soundType)
    {
        String rc = null;

        // This maps the three RingtoneManager types to display strings for the toast messages in
        // setAsSound.
        switch(soundType)
        {
            case RingtoneManager.TYPE_ALARM:
                rc = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                rc = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                rc = getString(R.string.ringtone);
                break;

            default:
                // Any other value is a caller error. setAsSound reaches this only in its toast
                // paths, so an invalid type fails only when a message is needed.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return rc;
    }

    /**
     * Sets the track total time text.
     */
    private void setTotalTime(String time)
    {
        // The view is looked up on first use and cached. A missing view makes the call a no-op.
        if(totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if(totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the current track position text.
     */
    final void setCurrentTime(String time)
    {
        // This works the same way as setTotalTime. The cached currentTimeView is also what
        // stopBlinking needs before it can act.
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if(currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Expands the default playlist.
     */
    final void expandPlaylist()
    {
        // The intent uses the application context. The list built here carries only its id, modes
        // and owner. The track data goes to the manager as the resource ids of the four arrays,
        // and the manager saves the expanded list to the same JSON file.
        final Intent intent = new Intent("azmah.music.classic.Audio66957.PlaylistManager.action.EXPAND", null,
                                         getApplicationContext(), Audio66957_PlaylistManager.class);

        // Define the playlist.
        Playlist list = new PlaylistBuilder(this)
            .setId("Audio66957/playlist_483263_499528_66957")
            .setExpandMode(ExpandMode.AUTOMATIC)
            .setShuffleMode(getPlaylistMode())
            .setRepeatMode(getRepeatMode())
            .setOwnerClassName(getClass().getName())
            .build();

        if(list != null)
        {
            // The list is handed over through the static setCurrentPlaylist before the service
            // starts. The receiver later reads the expanded result back with getCurrentPlaylist.
            Audio66957_PlaylistManager.setCurrentPlaylist(list);

            intent.putExtra(
                    "azmah.music.classic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio66957_track_files);
            intent.putExtra(
                    "azmah.music.classic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio66957_track_titles);
            intent.putExtra(
                    "azmah.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio66957_track_descriptions);
            intent.putExtra(
                    "azmah.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio66957_track_types);
            intent.putExtra(
                    "azmah.music.classic.PlaylistManager.extra.FILENAME", "Audio66957_playlist.json");
            intent.putExtra(
                    "azmah.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            // Request the playlist from the service.
            this.startService(intent);

            // The progress shows right away if the refresh item exists. Otherwise progressPending
            // defers it to onCreateOptionsMenu. The progress ends on PLAYLIST_EXPANDED or on an
            // ERROR_EXPANDING status.
            showRefreshProgress();
        }
        else
        {
            // When the builder returns null, the user gets a toast and the list view is refreshed
            // with whatever playlist the activity already holds.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(this.getListView());
        }
    }

    /**
     * Sets the track title text.
     *
     * @param   title   The new title.
     */
    final void setTrackTitle(String title)
    {
        // statusText is stored even when the view is missing. onSaveInstanceState saves it, and
        // the receivers compare it with the no_track string.
        statusText = title;

        // The view is cached after the first lookup. playTrack and onStop null the cache so that
        // the next call looks it up again.
        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if(trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Returns the currently user-requested repeat mode.
     */
    final RepeatMode getRepeatMode()
    {
        // The stored preference always wins. A missing key gives OFF, and an unknown stored name
        // makes valueOf throw. The list, service and OFF fallbacks apply only when
        // getSharedPreferences returns null.
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("azmah.music.classic.AudioActivity",
                                                       MODE_PRIVATE);
        if(prefs != null)
        {
            mode = RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if(mode == null)
        {
            if(playlist != null)
            {
                mode = playlist.getRepeatMode();
            }
            else if(audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Returns the currently user-requested shuffle mode.
     */
    final ShuffleMode getPlaylistMode()
    {
        // This has the same rule as getRepeatMode: the preference, defaulting to SEQUENTIAL,
        // decides whenever the preferences object exists, and an unknown stored name throws.
        ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("azmah.music.classic.AudioActivity",
                                                       MODE_PRIVATE);
        if(prefs != null)
        {
            mode = ShuffleMode.valueOf(prefs.getString(
                "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if(mode == null)
        {
            if(playlist != null)
            {
                mode = playlist.getShuffleMode();
            }
            else if(audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the list position.
     */
    private void saveListPosition()
    {
        // The first visible row and its top pixel offset are saved. For example, row 5 scrolled 20
        // px up saves listIndex 5 and listTop -20, and refreshList restores that exactly with
        // setSelectionFromTop.
        int index = this.getListView().getFirstVisiblePosition();
        int top = 0;

        // An empty list has no child at 0, so the offset stays 0.
        View v = this.getListView().getChildAt(0);
        if(v != null)
        {
            top = v.getTop();
        }
        SharedPreferences properties = getPreferences(MODE_PRIVATE);
        if(properties != null)
        {
            SharedPreferences.Editor editor = properties.edit();
            if(editor != null)
            {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);

                if(playlist != null)
                {
                    // The list's player state name and current index are saved in the same commit
                    // as the scroll position.
                    editor.putString("playerState", playlist.getPlayerState().name());
                    int trackIndex = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", trackIndex);
                }

                editor.commit();
            }
        }
    }

    /**
     * Returns <code>true</code> if we are currently playing items from the playlist.
     */
    final boolean isPlayingPlaylist()
    {
        // Playing here means the service holds a list that isSamePlaylist matches to ours,
        // whatever the player state.
        if(audioService != null && playlist != null)
        {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns <code>true</code> unless the device reports that it has no phone radio.
     */
    private boolean isGsmPhone()
    {
        TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as a phone, so only a device that reports
        // PHONE_TYPE_NONE loses the ringtone option.
        return telManager == null
               || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Creates the share intent.
     */
    private Intent createShareIntent()
    {
        String strShare = "";

        // While the service is prepared, the text is "listening to" plus the now-playing title,
        // followed by the item's URI when it is shareable. For example, title T with a shareable
        // URI U gives the listening_to text for T, then a space, then U. A title equal to no_track
        // is skipped.
        if(audioService != null && audioService.isPrepared())
        {
            String title = audioService.getNowPlayingText();
            if(title != null && title.length() > 0
               && !title.equals(this.getString(R.string.no_track)))
            {
                strShare = getString(R.string.listening_to, title);
            }

            AudioItem item = audioService.getCurrentItem();
            if(item != null && item.hasShareableUri())
            {
                if(strShare.length() > 0)
                {
                    strShare += " ";
                }

                strShare += item.getUri();
            }
        }
        else if(playlist != null && playlist.getCurrentIndex() != -1)
        {
            // Without a prepared service, the list's current item is described instead. An index
            // of -1 skips this branch.
            AudioItem item = playlist.getCurrentItem();
            strShare = describeItem(item);
        }

        // If every source gave an empty text, the share text falls back to "listening to" the app
        // title.
        if(strShare.length() == 0)
        {
            strShare = getString(R.string.listening_to,
                    ActivityHelper.getAppTitle(Audio66957.this, themeId));
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, strShare);

        return sendIntent;
    }

    /**
     * Displays the indeterminate progress view.
     */
    private void showRefreshProgress()
    {
        // Before the options menu exists there is no item to change, so the request is kept in
        // progressPending and carried out by onCreateOptionsMenu.
        if(refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Hides the indeterminate progress view.
     */
    final void hideRefreshProgress()
    {
        if(refreshMenuItem != null)
        {
            // Clearing the action view brings back the normal refresh icon. progressPending is
            // cleared in every case, so an earlier request is not replayed later.
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Initializes the seekbar.
     */
    final void updateSeekBar()
    {
        // The seek bar is looked up on every call because onStop sets the field to null.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);

        if(this.seekBar != null)
        {
            // The bar is usable only while the service holds this list; otherwise it stays
            // disabled with its last values.
            if(audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if(audioService.isPrepared())
                {
                    // The maximum is the duration and the progress is the position, so both share
                    // the service's units. A value of -1 means unknown, and the bar and text then
                    // show 0 and "0:00".
                    seekBar.setMax(audioService.getDuration());

                    if(trackTitleView == null)
                    {
                        // The title is refreshed from the service only when the title view cache
                        // was cleared, for example by playTrack or onStop.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentTime = audioService.getCurrentPosition();
                    if(currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        String strTime = TimeFormatter.format(currentTime);
                        setCurrentTime(strTime);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if(totalTime != -1)
                    {
                        String strTime = TimeFormatter.format(totalTime);
                        setTotalTime(strTime);
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        // The updater is posted once, after 1000 ms. Further updates depend on
                        // SeekBarUpdater.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener66957(this));

                // The buttons follow the service's isPlaying, and updatePlayPauseButtons applies
                // the isPlayingPlaylist check again.
                this.updatePlayPauseButtons(audioService.isPlaying());

            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Requests that the the playlist be saved to the configuration file.
     */
    final void savePlaylist()
    {
        final Intent intent = new Intent("azmah.music.classic.Audio66957.PlaylistManager.action.SAVE", null, this, Audio66957_PlaylistManager.class);
        intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", "Audio66957_playlist.json");
        // The list goes through the static slot before the SAVE intent, and the manager writes it
        // to Audio66957_playlist.json. Its answer arrives as a PLAYLIST_SAVED broadcast.
        Audio66957_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Handles click events for context menu items.
     *
     * @param   item    The clicked menu item.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        // Menu item ids hold the list position (info.position from onCreateContextMenu), and
        // listOffset is added to get the playlist index. With listOffset 0, position 3 means
        // playlist item 3. The group id selects the action.
        boolean rc = false;

        int row = item.getItemId();
        // An id of -1 does not come from the position-based items, so it goes to the superclass.
        if(row != -1)
        {
            row += this.listOffset;
            AudioItem audioItem;

            switch(item.getGroupId())
            {
                case 1:     // Ringtone
                    rc = true;
                    // The selection counts as handled even when the option is disabled, so the
                    // superclass never sees these groups.
                    if(ringtoneEnabled)
                    {
                        setAsSound(row, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case 2:     // Notification sound
                    rc = true;
                    if(notificationEnabled)
                    {
                        setAsSound(row, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case 3:     // Alarm sound
                    rc = true;
                    if(alarmEnabled)
                    {
                        setAsSound(row, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case 4:     // Share
                    rc = true;
                    if(shareEnabled)
                    {
                        Intent intent = null;

                        if(this.playlist != null)
                        {
                            // The share text comes from describeItem, with the app title as
                            // fallback. The send intent starts only when an item was found.
                            AudioItem entry = playlist.getItem(row);
                            if(entry != null)
                            {
                                String strShare = describeItem(entry);
                                if(strShare.length() == 0)
                                {
                                    strShare = getString(R.string.listening_to,
                                            ActivityHelper.getAppTitle(Audio66957.this, themeId));
                                }

                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, strShare);
                            }
                            else
                            {
                                Toast
                                    .makeText(this, R.string.error_could_not_get_selected_item,
                                              Toast.LENGTH_LONG)
                                    .show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:     // Track info
                {
                    // The item is stored in pendingItem before showDialog(3). onPrepareDialog for
                    // id 3 then starts the metadata task for it.
                    rc = true;
                    if(this.playlist != null)
                    {
                        audioItem = this.playlist.getItem(row);
                        if(audioItem != null)
                        {
                            audioItem.getType().isLiveStream();
                            pendingItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                }
                break;

                // Caching applies only to on-demand, non-live items. With the cache service bound
                // the call is direct; otherwise a DOWNLOAD intent starts the service, with
                // AUTOPLAY matching the third downloadFile argument.
                case 12:    // Cache
                {
                    rc = true;
                    if(this.playlist != null)
                    {
                        audioItem = this.playlist.getItem(row);
                        if(audioItem != null && audioItem.isDownloadable()
                           && !audioItem.getType().isLiveStream())
                        {
                            if(cacheService != null)
                            {
                                cacheService.downloadFile(audioItem.getUri(), false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("azmah.music.classic.AudioCache.action.DOWNLOAD",
                                                           null, this.getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("azmah.music.classic.extra.FROM_URI",
                                                audioItem.getUri());
                                intent.putExtra("azmah.music.classic.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                }
                break;

                case 11:    // Stream and cache
                    rc = true;
                    // This is the same as caching, but autoplay is requested, as the third
                    // downloadFile argument or as the AUTOPLAY extra.
                    if(this.playlist != null)
                    {
                        audioItem = this.playlist.getItem(row);
                        if(audioItem != null && audioItem.isDownloadable()
                           && !audioItem.getType().isLiveStream())
                        {
                            if(cacheService != null)
                            {
                                cacheService.downloadFile(audioItem.getUri(), false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("azmah.music.classic.AudioCache.action.DOWNLOAD",
                                                           null, this.getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("azmah.music.classic.extra.FROM_URI",
                                                audioItem.getUri());
                                intent.putExtra("azmah.music.classic.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                        }
                    }
                    break;

                case 13:    // Uncache
                    rc = true;
                    // Cancelling a download needs the bound cache service. Without it the choice
                    // does nothing.
                    if(this.playlist != null && cacheService != null)
                    {
                        audioItem = this.playlist.getItem(row);
                        if(audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;

                case 19:    // Delete cached file
                    rc = true;
                    // Deletion works without a bound cache service too, by sending a DELETE intent
                    // that carries the item's URI.
                    if (this.playlist != null)
                    {
                        audioItem = this.playlist.getItem(row);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(audioItem.getUri());
                            }
                            else
                            {
                                Intent intent = new Intent("azmah.music.classic.AudioCache.action.DELETE",
                                                           null, getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("azmah.music.classic.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 14:    // Play
                    rc = true;
                    // Play and play next both call playTrack on the row, which sets it as the
                    // current index and starts it at once.
                    playTrack(row);
                    break;

                case 15:    // Play next
                    rc = true;
                    playTrack(row);
                    break;

                case 16:    // Pause
                {
                    rc = true;
                    // Pause acts only when the service holds this list and the row is the list's
                    // current index, so pausing another row does nothing.
                    if(audioService != null
                       && playlist != null)
                    {
                        boolean lastPlayed = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(row);
                        if(lastPlayed)
                        {
                            audioService.refreshPlaylist();
                            audioService.setResumePending(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                                       null, this, audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                }

                case 17:    // Stop
                {
                    rc = true;
                    // Stop uses the same check as pause and sends the stop action only for the
                    // current row of the list that is playing.
                    if(audioService != null
                       && playlist != null)
                    {
                        boolean lastPlayed = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(row);
                        if(lastPlayed)
                        {
                            audioService.refreshPlaylist();
                            audioService.setResumePending(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                                       null, this, audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                }

                case 18:    // Restart from the beginning
                {
                    rc = true;
                    // If the row is the track playing in the service, playback seeks to 0 and its
                    // cached position is reset. Otherwise only the cached position is reset, and
                    // only when the cache service is bound. The rows are redrawn only if some
                    // reset happened.
                    if(audioService != null
                       && playlist != null)
                    {
                        boolean lastPlayed = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(row);
                        boolean positionReset = false;
                        if(lastPlayed)
                        {
                            audioService.refreshPlaylist();
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if(cacheService != null)
                            {
                                cacheService.setItemValue(playlist.getItemUri(row), 0);
                            }
                            positionReset = true;
                        }
                        else if(cacheService != null)
                        {
                            cacheService.setItemValue(playlist.getItemUri(row), 0);
                            positionReset = true;
                        }
                        if(positionReset)
                        {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                default:
                    // Groups not listed here belong to the superclass.
                    rc = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            rc = super.onContextItemSelected(item);
        }

        return rc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed()
    {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Called when the activity is first started.
     *
     * @param   savedInstanceState  Saved state information.
     */
    @SuppressWarnings("synthetic-access")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must provide the music_controls stub, the control buttons, the list and the
        // views that later code finds by id.
        setContentView(R.layout.audio_list);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            // The stub is replaced by the music_controls layout. If nothing was inflated, the stub
            // is hidden.
            View inflated = viewStub.inflate();
            if(inflated == null)
            {
                viewStub.setVisibility(View.GONE);
            }
            else
            {
                TextView tv = (TextView)inflated.findViewById(R.id.track_title);
                if(tv != null)
                {
                    try
                    {
                        // If the fixed color string does not parse, the catch keeps the view's
                        // default color.
                        tv.setTextColor(Color.parseColor("#bebebe"));
                    }
                    catch(IllegalArgumentException iaex)
                    {
                        // Don't set the color - use the default.
                    }
                }
            }
        }
        // The buttons are cached here and wired to onClick, which dispatches on the view id. The
        // shuffle and repeat boxes below get the same listener.
        if(this.playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(this.playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if(this.pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(this.pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if(btn != null)
        {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.next);
        if(btn != null)
        {
            btn.setOnClickListener(this);
        }
        View v = (View)findViewById(R.id.indicator_shuffle_box);
        if(v != null)
        {
            v.setOnClickListener(this);
        }
        v = (View)findViewById(R.id.indicator_repeat_box);
        if(v != null)
        {
            v.setOnClickListener(this);
        }

        // themeId starts at -1, meaning "not chosen yet", so the theme is resolved only once per
        // instance.
        if(themeId == -1)
        {
            themeId = ActivityHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            ActivityHelper.setupActionBar(actionBar, false,
                                             themeHelper.getThemeResource(Audio66957.this, "classic"));
            ActivityHelper.applyTheme(Audio66957.this, actionBar, themeId);
        }

        ListView lv = this.getListView();
        // Registering the list makes long presses call onCreateContextMenu.
        registerForContextMenu(lv);
        backgroundImageView = (ImageView)this.findViewById(R.id.background_image);
        if(backgroundImageView != null)
        {
            ImageLoader.loadImage(backgroundImageView, getResources(),
                                              R.drawable.audio66957_background_image);
        }
        boolean trackInfoPending = false;

        // This restores what onSaveInstanceState wrote. trackInfoPending is true when an item was
        // waiting for info or the dialog was showing, and it forces a fresh load below.
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastPageHtml = savedInstanceState.getString("LastBad7Html");
            String message = "got mLastBad7Html: " + lastPageHtml;
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A new instance never resumes playback on its own. Only later code can set pendingResume.
        this.pendingResume = false;

        // While the manager is still loading or expanding, no new request is made; its later
        // broadcast delivers the list to playlistReceiver.
        if(!Audio66957_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio66957_track_types, R.array.Audio66957_track_files);
            if(playlistExpandable)
            {
                refreshPending = true;

                // The default age is one day, 86,400,000 ms. It drops to 0 when the track info
                // dialog was showing or pending.
                long maxAge = 1000L * 60L * 60L * 24L;       // 1 Day

                if(showingTrackInfo || trackInfoPending)
                {
                    maxAge = 0L;
                }

                loadPlaylist(maxAge);
            }
            else
            {
                // Build the playlist from the string resources in this package.
                playlist = new PlaylistBuilder(this)
                    .setId("Audio66957/playlist_483263_499528_66957")
                    .addTracks(this, R.array.Audio66957_track_files,
                                R.array.Audio66957_track_titles,
                                R.array.Audio66957_track_descriptions,
                                R.array.Audio66957_track_types)
                    .setExpandMode(ExpandMode.AUTOMATIC)
                    .setShuffleMode(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwnerClassName(getClass().getName())
                    .build();
                // A list that cannot be expanded is built directly from the four arrays and shown
                // at once, without the manager or any broadcast.
                this.refreshList(lv);
            }
        }
        else
        {
            // On a fresh start the refresh action still depends on whether the list can be
            // expanded. After recreation both flags already came from the bundle.
            if(savedInstanceState == null)
            {
                playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Audio66957_track_types, R.array.Audio66957_track_files);
                refreshPending = playlistExpandable;
            }

            // An expansion that is still running shows its progress again, for example after
            // rotation.
            if(Audio66957_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.onCreate
            (this, (LinearLayout)findViewById(R.id.contentLayout));

        WindowHelper.configureWindow(this);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            // The rotation is recorded once, at creation.
            displayRotation = display.getRotation();
        }
    }

    /**
     * Called when the context menu for this view is invoked.
     *
     * @param   menu        The menu.
     * @param   v           The menu target.
     * @param   menuInfo    Menu context information.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // menuInfo is cast to AdapterContextMenuInfo, so the menu must come from the registered
        // list. The added items use info.position without the offset, and onContextItemSelected
        // adds listOffset back.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int itemIndex = info.position + this.listOffset;
        if(playlist != null && playlist.isValidIndex(itemIndex))
        {
            AudioItem entry = playlist.getItem(itemIndex);
            if(entry != null)
            {
                menu.setHeaderTitle(entry.getTitle());
                // Track info (group 6) is offered only when the entry exists. Otherwise the header
                // falls back to a generic title.
                menu.add(6, info.position, 0,
                         R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Group 1 (ringtone) also needs a phone radio, matching the check in setAsSound.
            if(ringtoneEnabled && this.isGsmPhone())
            {
                menu.add(1, info.position, 0,
                         R.string.audio_context_menu_ringtone);
            }

            if(notificationEnabled)
            {
                menu.add(2, info.position, 0,
                         R.string.audio_context_menu_notification_sound);
            }

            if(alarmEnabled)
            {
                menu.add(3, info.position, 0,
                         R.string.audio_context_menu_alarm_sound);
            }

            if(shareEnabled)
            {
                menu.add(4, info.position, 0,
                         R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called when the activity needs to display a dialog box.
     *
     * @param   id  The dialog ID.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Id 0 creates a default dialog, id 3 the progress dialog shown while info loads, and id 2
        // the info dialog itself. Other ids go to the superclass.
        switch(id)
        {
            case 0:     // Text entry
                dialog = DialogFactory.createDefaultDialog(this);
                break;

            case 3:     // Getting track info
            {
                // The progress dialog is indeterminate. Its cancel listener receives the activity,
                // which holds the running task and the pending item.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new ProgressCancelListener66957(this));
                break;
            }

            case 2:     // Track info
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(Audio66957.this)
                                    .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                                 .setTitle(R.string.track_info_dialog_title)
                                 .setView(trackInfoView)
                                 .setPositiveButton(android.R.string.ok, new TrackInfoOkListener66957(this))
                                 .setOnCancelListener(new TrackInfoCancelListener66957(this))
                                 .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Creates the options menu.
     *
     * @param   menu    The menu.
     *
     * @return  <code>true</code> to indicate that the menu was populated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem menuItem;
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share intent is built once, when the menu is created, so it reflects the playback
        // state at that moment.
        if(shareMenuEnabled)
        {
            menuItem = menu.findItem(R.id.share);
            if(menuItem != null)
            {
                ShareActionProvider provider = (ShareActionProvider)menuItem.getActionProvider();
                if(provider != null)
                {
                   provider.setShareHistoryFileName("share_history.xml");
                   provider.setShareIntent(createShareIntent());
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item stays only when refreshPending is set. A progress request made before
        // the menu existed is carried out now that the item exists.
        if(this.refreshPending)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * This cancels any metadata task, drops the service reference and clears the background
     * images.
     */
    @Override
    protected void onDestroy()
    {
        ActivityTracker.onDestroy(this);
        super.onDestroy();

        AudioService service = this.audioService;

        if(trackInfoTask != null)
        {
            // The task is cancelled with interruption and then dropped, so a late result cannot
            // reach this instance through the field.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        this.audioService = null;

        if(backgroundImageView != null)
        {
            backgroundImageView.setImageDrawable(null);
            backgroundImageView.setBackgroundDrawable(null);
            backgroundImageView = null;
        }
    }

    /**
     * Called from the activity when one of its list items is clicked
     * <p>
     * Selecting an item from the list causes that item to play.
     *
     * @param   l           The list view.
     * @param   v           The clicked item.
     * @param   position    The position of the clicked item.
     * @param   id          The item ID.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // The click position plus listOffset gives the playlist index. For example, with offset -1
        // a click on position 0 gives row -1 and is ignored.
        int row = position + this.listOffset;

        if(row >= 0)
        {
            playTrack(row);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Handles menu item selections.
     *
     * @param   item    The selected item.
     *
     * @return  <code>true</code> if an item was selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean itemSelected = false;

        switch(item.getItemId())
        {
            case R.id.stop:
                itemSelected = true;
                if(this.audioService != null)
                {
                    Intent intent = new Intent(this.audioService.getStopAction(), null,
                                               this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;

            case R.id.refresh:
                itemSelected = true;
                // The position is saved before the expansion, so refreshList can restore it when
                // PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();
                break;

            case R.id.share:
                itemSelected = true;
                startActivity(createShareIntent());
                break;

            case R.id.shuffle_mode_on:
                // The shuffle items leave itemSelected false, so the return value comes from
                // ActivityHelper or the superclass.
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items act only when a playlist exists. Without one they fall through
                // to the helper and the superclass.
                if(playlist != null)
                {
                    itemSelected = true;
                    this.setRepeatMode(RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    itemSelected = true;
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    itemSelected = true;
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.goto_current_track:
                if(playlist != null)
                {
                    AudioService service = this.audioService;
                    // isPlayingPlaylist guarantees that the service is non-null. The list scrolls
                    // to the service's current index minus listOffset. In every other case the
                    // no_current_track toast appears.
                    if(isPlayingPlaylist() && service.getPlaylist().getCurrentIndex() != -1)
                    {
                        getListView().setSelection(service.getPlaylist().getCurrentIndex() - listOffset);
                        itemSelected = true;
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemSelected = true;
                break;
        }

        // A handled item short-circuits the chain. Otherwise ActivityHelper and then the
        // superclass get a chance.
        return itemSelected || ActivityHelper.handleOptionsItemSelected(this, item)
               || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause, so refreshList can restore it after any reload.
     * configChanging is cleared here after onRetainNonConfigurationInstance set it.
     */
    @Override
    protected void onPause()
    {
        ActivityTracker.onPause(this);
        super.onPause();

        saveListPosition();
        configChanging = false;
    }

    /**
     * Prepares a dialog before it is shown.
     *
     * @param       id          The dialog ID.
     * @param       dialog      The dialog to prepare.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // For id 2, each optional field shows its heading, rule and text only when the field is
        // non-empty. Otherwise all three are hidden. Nothing is filled unless showingTrackInfo is
        // set.
        if(id == 2)
        {
            if(this.showingTrackInfo)
            {
                if(this.trackInfoView != null)
                {
                    TextView titleText =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(titleText != null)
                    {
                        // An empty or missing title shows the track_has_no_title text instead of a
                        // blank line.
                        if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            titleText.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleText.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if(artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if(artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if(artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if(artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if(artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if(albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if(albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if(albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if(albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if(albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if(yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if(yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if(yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if(yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if(yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if(shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if(shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if(shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if(descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if(descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if(descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                            {
                                // The scroll runs in a posted runnable, after the dialog has laid
                                // out the description.
                                scrollView.post(new ScrollToOffsetRunnable(this, scrollView));
                            }
                        }
                    }
                    else
                    {
                        if(descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if(descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if(descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if(id == 3)
        {
            // For id 3 a loader starts for pendingItem, and its result comes back through a
            // listener that holds the activity and the item.
            AudioItem item = pendingItem;
            if(item != null)
            {
                // Get the stream metadata - online or offline.
                if(item.getType().isLiveStream())
                {
                    // Stream metadata is fetched only for a URI that isNewPage reports as new.
                    // Otherwise empty metadata is posted right away, skipping the network.
                    if(this.isNewPage(item.getUri()))
                    {
                        pendingItem = item;
                        StreamMetadataListener66957 listener = new StreamMetadataListener66957(this, item);
                        MetadataTask2 metadataTask = new MetadataTask2(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.getUri()});
                    }
                    else
                    {
                        this.postTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    FileMetadataListener66957 taskListener = new FileMetadataListener66957(this, item);
                    // Assets are opened relative to the list's folder. Folder "audio" and file
                    // "a.mp3" give "audio/a.mp3", while a null or empty folder uses the file name
                    // alone.
                    if(item.isAsset())
                    {
                        MetadataLoader loader = new MetadataLoader(taskListener);
                        this.trackInfoTask = loader;

                        try
                        {
                            String fileName = item.getUri();
                            String baseUri = playlist != null ? playlist.getFolder() : null;
                            String subPath = baseUri != null && !"".equals(baseUri)
                                ? baseUri + "/" + fileName : fileName;
                            loader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(subPath)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // When the asset cannot be opened, the task and item are cleared and
                            // an error runnable is posted, so the progress dialog gets an outcome.
                            trackInfoTask = null;
                            pendingItem = null;
                            if(uiHandler != null)
                            {
                                uiHandler.post(new OpenErrorRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        AudioFileLoader fileLoader = new AudioFileLoader(taskListener);
                        this.trackInfoTask = fileLoader;
                        // Items that are not assets are read by URI through AudioFileLoader.
                        fileLoader.execute(new String[] { item.getUri() });
                    }
                }
            }
            else if(uiHandler != null)
            {
                // With no pending item there is nothing to load, and a runnable is posted to
                // report that.
                uiHandler.post(new UnableToGetInfoRunnable(this));
            }
        }
    }

    /**
     * Prepare menu items.
     *
     * @param   menu    The menu.
     *
     * @return  <code>true</code>.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The checked radio items are recalculated each time the menu is shown. Any mode other
        // than SEQUENTIAL checks "shuffle on".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null)
            {
                int checkId = R.id.shuffle_mode_off;
                if(getPlaylistMode() != ShuffleMode.SEQUENTIAL)
                {
                    checkId = R.id.shuffle_mode_on;
                }

                MenuItem mi = submenu.findItem(checkId);
                if(mi != null)
                {
                    mi.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null)
            {
                int checkId;

                // The switch follows the stored repeat mode, and an unexpected value checks "off".
                RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode)
                {
                    case OFF:
                        checkId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;

                    default:
                        checkId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem mi = submenu.findItem(checkId);
                if(mi != null)
                {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);   // Enable options menu
    }

    /**
     * This runs only for expandable lists. EXPANDED asks for a new expansion, SAVED reloads the
     * file with the one-day age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            ActivityTracker.onRestart();

            PlaylistStatus playlistStatus = Audio66957_PlaylistManager.getPlaylistStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED)
            {
                // Expand the default playlist.
                expandPlaylist();
            }
            else if(playlistStatus == PlaylistStatus.SAVED)
            {
                // Load the default playlist.
                loadPlaylist(1000L * 60L * 60L * 24L);
            }
        }
    }

    /**
     * Restores the contents of the activity when the user navigates back to the activity.
     *
     * @param   savedInstanceState  Saved state information.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // The list's scroll state is kept until onResume, where it is applied to the list view.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The restored state is applied once and then dropped, so a later resume does not jump
        // back.
        if(listState != null)
        {
            this.getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityTracker.onResume(this);
    }

    /**
     * This marks that the activity is being recreated for a configuration change. onPause resets
     * the flag.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the activity state.
     *
     * @param   outState   Saved state information.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // These keys match the ones that onCreate and onRestoreInstanceState read.
        super.onSaveInstanceState(outState);
        listState = this.getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if(pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastPageHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken only while the dialog is showing. Otherwise the last stored
        // trackInfoScrollY is not written.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart()
    {
        // Binding is guarded by both flags, so a bind already in flight, for example from
        // playTrack, is not repeated.
        super.onStart();
        ActivityTracker.onStart(this);

        ActivityHelper.updateActionBar(getSupportActionBar(), themeId);

        // Use the settings in the preferences file to set the configuration.
        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !bindRequested)
        {
            bindRequested = true;
            final Intent intent = new Intent("azmah.music.classic.audio.action.START", null, this, AudioService.class);
            intent.putExtra("azmah.music.classic.extra.PLAYER_TYPE", 0);
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // each one and nulls its field, so the next onStart registers it again.
        if(audioServiceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("azmah.music.classic.broadcast.STATE_CHANGED");
            filter.addAction("azmah.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("azmah.music.classic.broadcast.POSITION_CHANGED");
            filter.addAction("azmah.music.classic.broadcast.TRACK_CHANGED");
            filter.addAction("azmah.music.classic.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio66957$AudioServiceReceiver(this);
            if(audioServiceReceiver != null)
            {
                this.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(ringtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("azmah.music.classic.SetRingtoneService.RINGTONE_SET");
            filter.addAction("azmah.music.classic.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio66957$SetRingtoneReceiver(this);
            if(ringtoneReceiver != null)
            {
                this.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if(this.playlistReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("azmah.music.classic.Audio66957.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("azmah.music.classic.Audio66957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("azmah.music.classic.Audio66957.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("azmah.music.classic.Audio66957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("azmah.music.classic.Audio66957.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio66957$PlaylistManagerReceiver(this);
            if(playlistReceiver != null)
            {
                this.registerReceiver(playlistReceiver, filter);
            }
        }
        // The seek bar is rebuilt from the service state if the service is already bound.
        // Otherwise it stays disabled.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The list is saved on stop only when it can be expanded and the manager is not already
        // saving or expanding.
        if(playlistExpandable && !Audio66957_PlaylistManager.isSavingOrExpanding(this))
        {
            this.savePlaylist();
        }

        if(pendingLoader != null)
        {
            pendingLoader.cancel(true);
            pendingLoader = null;
        }

        // unbindService is called when a bind was only requested too, and both flags are cleared
        // so that onStart binds afresh.
        if(serviceBound || bindRequested)
        {
            this.unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(audioServiceReceiver != null)
        {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            this.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(this.playlistReceiver != null)
        {
            this.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views cached from this start are dropped. setTrackTitle and updateSeekBar look them up
        // again later.
        this.trackTitleView = null;
        this.seekBar = null;

        hideRefreshProgress();

        ActivityTracker.onStop(this);
    }

    /**
     * Called when the user is leaving the Activity.
     */
    @Override
    protected void onUserLeaveHint()
    {
        AudioService service = this.audioService;
    }

    /**
     * Returns a <code>String</code> describing the specified item.
     *
     * @param   item    The audio item.
     *
     * @return  A "listening to" <code>String</code> describing the item; "" if the item is
     *          <code>null</code> or has nothing to describe.
     */
    private String describeItem(AudioItem item)
    {
        // Example: title "T", artist "A", year "K" and no album give "T (A, K)". Without a title
        // the URI alone is used. Only a non-empty result is wrapped in listening_to.
        String strItem = "";

        if(item != null)
        {
            String strTitle = item.getTitle();

            if(strTitle != null && strTitle.length() > 0)
            {
                strItem = item.getTitle();

                // Append information about the artists on this title, if available.
                String strArtistName = item.getArtist();
                String strAlbumName = item.getAlbum();
                String strTrackName = item.getYear();
                boolean hasArtists = false;
                boolean hasAlbums = false;
                boolean hasTracks = false;

                if(strArtistName != null && strArtistName.length() > 0)
                {
                    hasArtists = true;
                }
                if(strAlbumName != null && strAlbumName.length() > 0)
                {
                    hasAlbums = true;
                }
                if(strTrackName != null && strTrackName.length() > 0)
                {
                    hasTracks = true;
                }

                if(hasArtists || hasAlbums || hasTracks)
                {
                    strItem += " (";

                    if(hasArtists)
                    {
                        strItem += strArtistName;

                        if(hasAlbums)
                        {
                            strItem += ", " + strAlbumName;
                        }

                        if(hasTracks)
                        {
                            strItem += ", " + strTrackName;
                        }
                    }
                    else if(hasAlbums)
                    {
                        strItem += strAlbumName;

                        if(hasTracks)
                        {
                            strItem += ", " + strTrackName;
                        }
                    }
                    else if(hasTracks)
                    {
                        strItem += strTrackName;
                    }

                    strItem += ")";
                }

                if(item.hasShareableUri())
                {
                    // The shareable URI is appended only to titled items, because an untitled item
                    // already uses its URI as the whole text.
                    if(strItem.length() > 0)
                    {
                        strItem += " ";
                    }

                    strItem += item.getUri();
                }
            }
            else
            {
                String strUri = item.getUri();

                if(strUri != null && strUri.length() > 0)
                {
                    strItem = item.getUri();
                }
            }
        }

        // Only a non-empty description is wrapped in listening_to, so callers can test for "" and
        // substitute their own fallback.
        strItem = (strItem.length() > 0) ? getString(R.string.listening_to, strItem) : "";

        return strItem;
    }

    /**
     * Formats a time value for display.
     */
    static String formatTime(int time)
    {
        // This delegates to TimeFormatter.format, the same formatter the seek bar code uses for
        // positions and durations.
        return TimeFormatter.format(time);
    }

    /**
     * Refreshes the list view of the specified activity.
     */
    static void refreshActivityList(Audio66957 activity, ListView listView)
    {
        activity.refreshList(listView);
    }

    /**
     * Stores the track info of the specified item and its stream metadata.
     */
    static void storeTrackInfo(Audio66957 activity, AudioItem item, StreamMetadata trackInfo)
    {
        // The test compares identity with the shared StreamMetadata.empty() instance, so any other
        // empty-looking object is formatted as real data.
        if(trackInfo != null && trackInfo != StreamMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            // getSongTitle must not be null. Title "X" with song "Y" gives "X", two line
            // separators, then "Y".
            if(trackInfo.getSongTitle().length() > 0)
            {
                activity.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator
                                          + trackInfo.getSongTitle();
            }
            else
            {
                activity.trackInfoTitle = item.getTitle();
            }
            // A non-zero stream status reads as online. The remaining lines list current and
            // unique listeners, peak listeners, maximum listeners and bitrate, one per line.
            activity.trackInfoShoutcast = new StringBuilder()
                .append(trackInfo.getStreamStatus() != 0
                        ? activity.getString(R.string.metadata_status_online)
                        : activity.getString(R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(activity.getString(R.string.metadata_current_listeners,
                        Integer.valueOf(trackInfo.getCurrentListeners()),
                        Integer.valueOf(trackInfo.getUniqueListeners())))
                .append(lineSeparator)
                .append(activity.getString(R.string.metadata_peak_listeners,
                        Integer.valueOf(trackInfo.getPeakListeners())))
                .append(lineSeparator)
                .append(activity.getString(R.string.metadata_max_listeners,
                        Integer.valueOf(trackInfo.getMaxListeners())))
                .append(lineSeparator)
                .append(activity.getString(R.string.metadata_bitrate,
                        Integer.valueOf(trackInfo.getBitrate())))
                .toString();
        }
        else
        {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so the dialog hides those rows. The
        // description comes from the item.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
    }

    /**
     * Returns <code>true</code> if the specified URI has a cached file.
     */
    static boolean isCached(Audio66957 activity, String uri)
    {
        // The checks short-circuit, so getItemPath is called only for a non-empty URI while the
        // cache service is bound.
        return activity.cacheService != null && uri != null && uri.length() > 0
               && new File(activity.cacheService.getItemPath(uri)).exists();
    }

    /**
     * Posts the track info of the specified activity to the UI thread.
     */
    static void postActivityTrackInfo(Audio66957 activity, AudioItem item, StreamMetadata trackInfo)
    {
        // This exposes the private postTrackInfo to the listeners, which clear the pending item
        // and task and post the result.
        activity.postTrackInfo(item, trackInfo);
    }

    /**
     * Hands the specified playlist to the audio service, keeping the service's
     * current entry and player state.
     */
    static void syncServicePlaylist(Audio66957 activity, Playlist loaded)
    {
        // This does nothing when the service is not bound or the list is null.
        if(activity.audioService != null && loaded != null)
        {
            Playlist audioPlaylist = activity.audioService.getPlaylist();
            if(audioPlaylist != null)
            {
                Playlist.ensureInitialized();

                // When the service already holds this very list object, only the player state is
                // copied.
                if(!audioPlaylist.isSameInstance((Object)activity.playlist))
                {
                    // The service is playing a different list, so it is left untouched and loaded
                    // is not handed over.
                    if(!audioPlaylist.isSamePlaylist(loaded))
                    {
                        return;
                    }

                    // The service's index is kept if its item matches the service's current item.
                    // Otherwise the item is searched in loaded, first by indexOf and then by URI.
                    // For example, an item at 2 in the old list and 4 in the new list gives 4.
                    int streamIndex = audioPlaylist.getCurrentIndex();
                    if(streamIndex == -1 || !AudioItem.isSameItem(
                        audioPlaylist.getItem(streamIndex), activity.audioService.getCurrentItem()))
                    {
                        AudioItem item = activity.audioService.getCurrentItem();
                        if(item != null)
                        {
                            streamIndex = loaded.indexOf(item);
                            if(streamIndex == -1)
                            {
                                streamIndex = loaded.indexOfUri(item.getUri());
                            }
                        }
                        else
                        {
                            streamIndex = -1;
                        }
                    }

                    // An index that was not found (-1) leaves loaded's own current index.
                    if(loaded.isValidIndex(streamIndex))
                    {
                        loaded.setCurrentIndex(streamIndex);
                    }
                }

                loaded.setPlayerState(activity.audioService.getPlayerState());
            }

            // A service that held no list also receives loaded here.
            activity.audioService.setPlaylist(loaded);
            activity.audioService.refreshPlaylist();
        }
    }

    /**
     * Updates the play and pause buttons of the specified activity.
     */
    static void updateActivityPlayPauseButtons(Audio66957 activity, boolean isPlaying)
    {
        // This exposes the private button update to the receivers.
        activity.updatePlayPauseButtons(isPlaying);
    }

    /**
     * Checks whether the page is new for the specified activity.
     */
    static boolean isNewActivityPage(Audio66957 activity, String oldPage)
    {
        // This exposes isNewPage to the metadata listeners.
        return activity.isNewPage(oldPage);
    }

    /**
     * Resets the track info scroll position.
     */
    static int resetTrackInfoScrollY(Audio66957 activity)
    {
        // The scroll offset is reset to 0, so the next dialog opens at the top; the return value
        // is always 0.
        activity.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the pending item.
     */
    static AudioItem clearPendingItem(Audio66957 activity)
    {
        // This always returns null, so callers can clear and assign in one expression.
        activity.pendingItem = null;
        return null;
    }

    /**
     * Clears the track info task.
     */
    static MetadataListener clearTrackInfoTask(Audio66957 activity)
    {
        // As with clearPendingItem, the return value is always null.
        activity.trackInfoTask = null;
        return null;
    }

    /**
     * Stops blinking the current time and shows it.
     */
    static void stopBlinking(Audio66957 activity)
    {
        // This acts only after the current-time view has been cached by setCurrentTime. Before
        // that, the blinker is not stopped.
        if(activity.timeBlinker != null && activity.currentTimeView != null)
        {
            activity.timeBlinker.stop();
            activity.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the seek bar and the current time.
     */
    static void resetSeekBar(Audio66957 activity)
    {
        if(activity.seekBar == null)
        {
            // The seek bar may have been nulled by onStop, so it is looked up again before being
            // reset.
            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        }
        if(activity.seekBar != null)
        {
            activity.seekBar.setProgress(0);
        }
        // The text is reset even when there is no seek bar.
        activity.setCurrentTime("0:00");
    }

    /**
     * Starts blinking the current time.
     */
    static void startBlinking(Audio66957 activity)
    {
        if(activity.timeBlinker != null)
        {
            // This starts the blinker, which the Paused state and the playlist receiver use.
            activity.timeBlinker.start();
        }
    }

    /**
     * Updates the shuffle and repeat indicators.
     */
    static void updateModeIndicators(Audio66957 activity)
    {
        // Both indicators are read from the preference-backed getters, not from the list.
        activity.updateShuffleIndicator(activity.getPlaylistMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }

    /**
     * Plays the first track.
     */
    static void playFirstTrack(Audio66957 activity)
    {
        // This is the same as choosing row 0: it sets the index, hands over the list and starts
        // the service.
        activity.playTrack(0);
    }

    /**
     * Clears the pending resume flag.
     */
    static boolean clearPendingResume(Audio66957 activity)
    {
        // The return value is always false.
        activity.pendingResume = false;
        return false;
    }

    /**
     * Clears the track list task.
     */
    static CacheSyncTask clearTrackListTask(Audio66957 activity)
    {
        // This drops the reference to the track list task; the return value is always null.
        activity.trackListTask = null;
        return null;
    }
}
