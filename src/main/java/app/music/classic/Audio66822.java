/*
 * Runs a list screen for one playlist with a fixed id, with play, pause, stop, previous, next,
 * shuffle and repeat controls, and leaves playback to a bound AudioService. On create it either
 * builds the playlist from resource arrays or, when the track list is expandable, asks
 * Audio66822_PlaylistManager to load or expand it and waits for the result broadcast. onStart
 * binds the service and registers three receivers, and onStop unbinds and unregisters them.
 * Shuffle and repeat modes are kept in shared preferences and are pushed into both the activity's
 * playlist and the service's playlist. Track info dialogs load metadata in background tasks, and
 * their text is kept across recreation through the saved instance state.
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

/**
 * Handles clicks on the control buttons itself; the list and context menu callbacks turn row
 * positions into playlist indexes by adding indexOffset.
 */
public class Audio66822 extends SherlockListActivity implements View.OnClickListener
{
    static boolean debugFlagUnused = true;
    /**
     * Shared by all instances; onCreate uses it to pick the action bar theme resource.
     */
    private static ThemeHelper themeHelper = new ThemeHelper(); 
    
    /**
     * Playlist shown in the list; null until onCreate builds it or the playlist manager delivers
     * one, and replaced whole by PlaylistManagerReceiver.
     */
    Playlist playlist;
    /**
     * -1 means not resolved yet; onCreate reads it from ActivityHelper only while it is still -1.
     */
    int themeIndex = -1;
    TextView timeCurrent;
    /**
     * Looked up lazily; onStop clears it, and updateNowPlaying or resetSeekBar look it up again.
     */
    SeekBar seekBar;
    private TextView timeTotal;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state and checked against no_track by the receiver.
     */
    String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    boolean pendingSetup;
    private final Handler uiHandler = new Handler();
    private Toast toast = null;
    private boolean retainingConfig;
    boolean serviceBound = false;
    /**
     * Set before each bindService call and cleared in onStop, so onStart does not issue a second
     * bind while one is still outstanding.
     */
    private boolean bindPending = false;
    /**
     * Feature switches for the context menu and share action; all start true and nothing in this
     * class assigns them again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    boolean blinkVisible = false;
    /**
     * Display rotation read in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Bound service, package-visible so the receivers can reach it; null before binding and after
     * onDestroy, and every use in this class checks for that.
     */
    AudioService audioService;
    private Audio66822$AudioServiceReceiver audioReceiver;
    private Audio66822$SetRingtoneReceiver ringtoneReceiver;
    private Audio66822$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * When null, the cache actions in the context menu fall back to starting AudioCacheService
     * with an intent.
     */
    AudioCacheService cacheService;
    private ServiceConnection audioConnection = new AudioConnection66822(this);
    @SuppressWarnings("unused")
    private ServiceConnection cacheConnection = new CacheConnection2(this);
    /**
     * One-shot request for refreshList to start track 0; onCreate sets it false and refreshList
     * clears it after checking.
     */
    boolean needsPlaylistSync;
    /**
     * Started on Paused broadcasts and stopped on Preparing, Playing and Stopped;
     * stopTimeBlinking only acts once timeCurrent has been looked up.
     */
    ProgressIndicator timeBlinker = new ProgressIndicator(new IndicatorListener(this));
    /**
     * True when the track resources must be expanded by the playlist manager; it decides whether
     * onRestart and onStop talk to the manager, and it survives recreation through the saved
     * state.
     */
    private boolean playlistExpandable;
    /**
     * Refresh menu item; null before the menu is built or when refresh is removed, and
     * showProgress then defers by setting progressPending.
     */
    private MenuItem refreshItem;
    /**
     * Set when showProgress ran before the menu existed; onCreateOptionsMenu replays it.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * List scroll state from onRestoreInstanceState, applied and cleared in onResume.
     */
    private Parcelable listState;
    /**
     * Added to each list position to get a playlist index; nothing in this class assigns it, so
     * positions and indexes coincide.
     */
    private int indexOffset;
    // Runnable that updates the progress bar periodically.
    Runnable progressUpdater = new ProgressUpdater66822(this);
    /**
     * Background task fetching metadata for the track info dialogs; cancelled in onDestroy and
     * cleared when results are posted.
     */
    MetadataListener metadataTask;
    PlaylistLoader pendingLoader;
    private View trackInfoView;
    /**
     * The trackInfo strings hold the dialog text filled by setTrackInfo, and are saved in
     * onSaveInstanceState so dialog 2 can be filled again after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose metadata is being fetched; a non-null value is saved so a recreated activity
     * knows a fetch was pending.
     */
    AudioItem trackInfoItem;
    boolean showingTrackInfo;
    /**
     * Compared with a live-stream URI by isHtmlChanged; an equal URI skips the fetch and posts
     * empty metadata. Saved under the LastBad7Html key.
     */
    volatile String lastPageHtml;
    /**
     * Cancelled and cleared in onStop.
     */
    private MetadataListener loadTask;

    // ------------------------------------------------------------------------

    private void loadPlaylist(long maxAgeMillis)
    {
        // Starts the manager's LOAD action with the JSON file name and maxAgeMillis as the max-age
        // extra; the reply arrives through PlaylistManagerReceiver.
        final Intent intent = new Intent("azmah.music.classic.Audio66822.PlaylistManager.action.LOAD", null, this, Audio66822_PlaylistManager.class);
        intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", "Audio66822_playlist.json");
        intent.putExtra("azmah.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // ------------------------------------------------------------------------

    private void refreshList(ListView listView)
    {
        // A null list view skips everything, including the playlist sync below.
        if (listView != null)
        {
            // The adapter is created once; later calls only swap its playlist, keeping the same
            // adapter instance.
            if (getListAdapter() == null)
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio66822));
            else
            {
                final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Position comes from saveListPosition; with nothing stored, the defaults of 0 put the
            // first row at the top.
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                // Restore the scroll position as we left it.
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // One-shot sync: with a playlist and a service, track 0 is started if the service is
            // idle, or if it is active on a different playlist; an active service already on this
            // playlist is left alone. For example, a service playing another screen's list gives
            // setCursor false, so playTrack(0) runs. The flag is cleared once this check runs.
            if (needsPlaylistSync && playlist != null && audioService != null)
            {
                boolean setCursor = playlist.isSamePlaylist(audioService.getPlaylist()); 
                if (audioService.isIdle() || (audioService.isActive() && !setCursor))
                    playTrack(0);
                needsPlaylistSync = false;
            }
        }
    }

    // ------------------------------------------------------------------------

    static void refreshActivityList(Audio66822 activity, ListView view)
    {
        activity.refreshList(view);
    }

    // ------------------------------------------------------------------------

    private void updateShuffleIndicator(ShuffleMode playlistMode)
    {
        // Any mode other than SHUFFLE shows the off icon; a missing indicator view is ignored.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (playlistMode)
            {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }

    // ------------------------------------------------------------------------

    private void setShuffleMode(ShuffleMode playlistMode, String toastText)
    {
        // The activity playlist is shuffled on every call with SHUFFLE, so choosing shuffle on
        // again from the menu reshuffles it.
        if (playlist != null)
        {
            playlist.setShuffleMode(playlistMode);
            if (playlistMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        final Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.setShuffleMode(playlistMode);
            if (playlistMode == ShuffleMode.SHUFFLE)
            {
                // A service playlist that already has the activity playlist's order is not
                // shuffled a second time; one with a different order, or any service playlist when
                // the activity has none, is shuffled on its own.
                if (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)
                    audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playlistMode);
        // The mode name is stored under PLAYLIST_MODE, which getShuffleMode reads back; commit
        // writes it synchronously.
        final SharedPreferences settings = getSharedPreferences("azmah.music.classic.AudioActivity", MODE_PRIVATE);
        if (settings != null)
        {
            final SharedPreferences.Editor sharedPreferencesEditor = settings.edit();
            if (sharedPreferencesEditor != null)
            {
                sharedPreferencesEditor.putString("PLAYLIST_MODE", playlistMode.name());
                sharedPreferencesEditor.commit();
            }
        }

        // Null or empty toast text, as passed from the options menu, shows no toast.
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    // ------------------------------------------------------------------------

    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        // Any mode not listed shows the off icon; a missing indicator view is ignored.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (repeatMode)
            {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }

    // ------------------------------------------------------------------------

    private void setRepeatMode(RepeatMode repeatMode, String toastText)
    {
        // Repeat mode goes to the service, to the activity playlist and to the REPEAT_MODE
        // preference that getRepeatMode reads; either object may be null and is then skipped.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.setRepeatMode(repeatMode);

        updateRepeatIndicator(repeatMode);
        final SharedPreferences settings = getSharedPreferences("azmah.music.classic.AudioActivity", MODE_PRIVATE);
        if (settings != null)
        {
            final SharedPreferences.Editor sharedPreferencesEditor = settings.edit();
            if (sharedPreferencesEditor != null)
            {
                sharedPreferencesEditor.putString("REPEAT_MODE", repeatMode.name());
                sharedPreferencesEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    // ------------------------------------------------------------------------

    static void updateModeIndicators(Audio66822 activity)
    {
        // Both modes are read from preferences, so the indicators follow the last saved choice and
        // not the playlist's own fields.
        activity.updateShuffleIndicator(activity.getShuffleMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }

    // ------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ------------------------------------------------------------------------

    @Override
    public void onBackPressed()
    {
        // ActivityTracker is told before the default handling finishes the activity.
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    // ------------------------------------------------------------------------

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // The activity's playlist is handed to the service before starting, so Play
                    // plays this list even if the service held another one.
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Playback starts at the playlist cursor, or at index 0 when there is no
                    // playlist.
                    final int cursor = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("azmah.music.classic.extra.TRACK_INDEX", cursor);
                    intent.putExtra("azmah.music.classic.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // While the service plays this playlist, previous and next go through the service;
                // otherwise only the local cursor moves and the list is redrawn to show it.
                if (isPlayingCurrentPlaylist())
                {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.indicator_shuffle_box)
            {
                // Toggles the shuffle mode; any mode other than SEQUENTIAL counts as on and
                // switches to SEQUENTIAL.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat_box)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode
                // each time.
                final RepeatMode repeat = getRepeatMode();
                switch (repeat)
                {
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

    // ------------------------------------------------------------------------

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean result = false;
        // Item ids hold the list position, and -1 goes straight to the superclass; the group id
        // picks the action, and indexOffset turns the position into a playlist index.
        int index = item.getItemId();
        if (index != -1)
        {
            index += indexOffset;
            switch (item.getGroupId())
            {
            // Groups 1 to 4 report handled even when their feature switch is off and nothing
            // happens.
            case 1: // Set ringtone
                if (ringtoneEnabled)
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                result = true;
                break;
            case 2: // Set notification sound
                if (notificationEnabled)
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                result = true;
                break;
            case 3: // Set alarm sound
                if (alarmEnabled)
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                result = true;
                break;
            case 4: // Share
                if (shareEnabled)
                {
                    // The share text comes from describeItem, or from listening_to with the app
                    // title when that is empty; a missing playlist or item gives a toast and no
                    // share.
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        final AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            String description = describeItem(selectedItem);
                            if (description.length() == 0)
                                description = getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeIndex));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                result = true;
                break;
            // Stores the item and shows dialog 3, whose preparation in onPrepareDialog starts
            // loading that item's metadata.
            case 6: // View info
                if (playlist != null)
                {
                    final AudioItem item1 = playlist.getItem(index);
                    if (item1 != null)
                    {
                        item1.getType().isLiveStream();
                        trackInfoItem = item1;
                        showDialog(3);
                    }
                }
                result = true;
                break;
            // Only downloadable, non-live items are fetched, through the bound cache service if
            // there is one, otherwise through a DOWNLOAD intent; the third downloadFile argument
            // has the same value as the AUTOPLAY extra, true here and false in group 12.
            case 11: // Download and play
                if (playlist != null)
                {
                    final AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.getType().isLiveStream())
                    {
                        if (cacheService != null)
                            cacheService.downloadFile(track.getUri(), false, true);
                        else
                        {
                            final Intent intent = new Intent("azmah.music.classic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("azmah.music.classic.extra.FROM_URI", track.getUri());
                            intent.putExtra("azmah.music.classic.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                result = true;
                break;
            case 12: // Download without playing
                if (playlist != null)
                {
                    final AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.getType().isLiveStream())
                    {
                        if (cacheService != null)
                            cacheService.downloadFile(track.getUri(), false, false);
                        else
                        {
                            final Intent intent = new Intent("azmah.music.classic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("azmah.music.classic.extra.FROM_URI", track.getUri());
                            intent.putExtra("azmah.music.classic.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                result = true;
                break;
            // Group 13 needs a bound cache service; without one nothing is cancelled, but the item
            // still reports handled.
            case 13:
                if (playlist != null && cacheService != null)
                {
                    final AudioItem track = playlist.getItem(index);
                    if (track != null)
                        cacheService.cancelDownload(track.getUri());
                }
                result = true;
                break;
            // Groups 14 and 15 both play the track at this index.
            case 14:
                playTrack(index);
                result = true;
                break;
            case 15:
                playTrack(index);
                result = true;
                break;
            // Pause and stop act only when the index is the current track of the playlist the
            // service holds; resume-pending is cleared before the action is sent.
            case 16: // Pause the current track
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.refreshPlaylist();
                    audioService.setResumePending(false);
                    final Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                result = true;
                break;
            case 17: // Stop the current track
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.refreshPlaylist();
                    audioService.setResumePending(false);
                    final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                result = true;
                break;
            // Group 18 rewinds: for the service's current track it seeks to 0 and also zeroes the
            // cache value; for any other track it only zeroes the cache value, which needs the
            // cache service. The list is redrawn only when one of these ran.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.refreshPlaylist();
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemValue(playlist.getItemUri(index), 0);
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemValue(playlist.getItemUri(index), 0);
                        changed = true;
                    }
                    else
                        changed = false;
                    if (changed)
                    {
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                result = true;
                break;
            // Deletion uses the bound cache service or, without one, a DELETE intent to
            // AudioCacheService.
            case 19: // Delete from cache
                if (playlist != null)
                {
                    final AudioItem track = playlist.getItem(index);
                    if (track != null)
                    {
                        if (cacheService != null)
                            cacheService.deleteItem(track.getUri());
                        else
                        {
                            final Intent intent = new Intent("azmah.music.classic.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("azmah.music.classic.extra.FROM_URI", track.getUri());
                            startService(intent);
                        }
                    }
                }
                result = true;
                break;
            // Unknown groups return the superclass result directly.
            default:
                return super.onContextItemSelected(item);
            }
        }
        else
            result = super.onContextItemSelected(item);
        return result;
    }

    // ------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // NO_ID makes the inflated view keep its own id, so lookups such as R.id.play still
            // work.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
            else
            {
                // Set music controls track title color.
                TextView trackTitle = (TextView) inflated.findViewById(R.id.track_title);
                if (trackTitle != null)
                {
                    try
                    {
                        // parseColor throws IllegalArgumentException on a bad color string; the
                        // title then keeps its layout color.
                        trackTitle.setTextColor(Color.parseColor("#bebebe"));
                    }
                    catch(IllegalArgumentException ex) {}
                }
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // their visibility later; the other controls only need the click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        View shuffleButton = findViewById(R.id.indicator_shuffle_box);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        View repeatButton = findViewById(R.id.indicator_repeat_box);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        if (themeIndex == -1)
            themeIndex = ActivityHelper.getThemeId(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            ActivityHelper.setupActionBar(actionBar, false, themeHelper.getThemeResource(this, "classic"));
            ActivityHelper.applyTheme(this, actionBar, themeIndex);
        }

        final ListView listView = getListView();
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null)
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio66822_background_image);

        boolean haveTrackInfo = false;
        // Restores the track info state and the deferred menu flags. haveTrackInfo is true when a
        // metadata fetch was pending or the dialog was showing, and it then forces a load with a
        // max age of 0 below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastPageHtml = savedInstanceState.getString("LastBad7Html");
            final String html = "got mLastBad7Html: " + lastPageHtml;
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                haveTrackInfo = true;
            else
                haveTrackInfo = showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle writes statusText back, so the field and the view agree.
            if (statusText != null)
                setTrackTitle(statusText);

            // Restore deferred actions until activity lifecycle catches up.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsPlaylistSync = false;
        // When the manager is neither loading nor expanding, an expandable playlist is loaded from
        // its saved file and a fixed one is built directly and shown.
        if (!Audio66822_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio66822_track_types, R.array.Audio66822_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; 0 is passed when track info was showing or pending.
                loadPlaylist(!showingTrackInfo && !haveTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Builds the fixed playlist from the four parallel resource arrays with the saved
                // modes; expandPlaylist uses the same id.
                playlist = new PlaylistBuilder(this)
                    .setId("Audio66822/playlist_483263_499528_66822")
                    .addTracks(this, R.array.Audio66822_track_files, R.array.Audio66822_track_titles, R.array.Audio66822_track_descriptions, R.array.Audio66822_track_types)
                    .setExpandMode(ExpandMode.AUTOMATIC)
                    .setShuffleMode(getShuffleMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwnerClassName(getClass().getName())
                    .build();
                refreshList(listView);
            }
        }
        else
        {
            // The manager is busy: only a fresh start decides the refresh action here, while a
            // recreated activity keeps the values restored above. Progress is shown while
            // expanding and is deferred until the menu exists.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio66822_track_types, R.array.Audio66822_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio66822_PlaylistManager.isExpanding(this))
                showProgress();
        }

        // Route volume changes to the audio stream, even when not playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

        WindowHelper.configureWindow(this);

        // Remember the rotation at creation time.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    // ------------------------------------------------------------------------

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Items store the raw list position as their id, and onContextItemSelected adds
        // indexOffset again; indexes the playlist rejects get no items at all.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final int index = info.position + indexOffset;
        if (playlist != null && playlist.isValidIndex(index))
        {
            final AudioItem track = playlist.getItem(index);
            if (track != null)
            {
                menu.setHeaderTitle(track.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry needs hasPhoneService, which also returns true when no telephony
            // service is returned.
            if (ringtoneEnabled && hasPhoneService())
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        }
    }

    // ------------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result = null;
        switch (id)
        {
        case 0:
            // Dialog 0 is the shared default dialog from DialogFactory.
            result = DialogFactory.createDefaultDialog(this);
            break;
        case 3: // Progress while getting track info
            {
                // Dialog 3 is an indeterminate spinner shown while metadata loads; its cancel
                // listener handles the user backing out.
                final ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new TrackInfoProgressCancelListener(this));
            }
            break;
        case 2: // Track info
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new TrackInfoOkListener66822(this))
                    .setOnCancelListener(new TrackInfoCancelListener66822(this))
                    .create();
            }
            break;
        default:
            result = super.onCreateDialog(id);
            break;
        }
        return result;
    }

    // ------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share provider gets an intent built now, so its text reflects the track playing when
        // the menu was created.
        if (shareMenuEnabled)
        {
            final MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null)
            {
                final ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenu.getActionProvider();
                if (shareActionProvider != null)
                {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        
        inflater.inflate(R.menu.default_options_menu, menu);

        // When refresh is kept, a progress request made before the menu existed is applied now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    // ------------------------------------------------------------------------

    @Override
    protected void onDestroy()
    {
        ActivityTracker.onDestroy(this);
        super.onDestroy();

        final AudioService audioService = this.audioService;

        // Cancel the metadata task, if we are destroyed.
        if (metadataTask != null)
        {
            // The task is interrupted and cleared before the activity goes.
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        // Clearing the service reference makes the null checks elsewhere in this class skip
        // service calls.
        this.audioService = null;

        // Get rid of the background image before the activity gets destroyed.
        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    // ------------------------------------------------------------------------

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // Negative indexes are ignored; with indexOffset 0, every tap plays the tapped row.
        final int offsetPosition = position + indexOffset;
        if (offsetPosition >= 0)
            playTrack(offsetPosition);
        super.onListItemClick(l, v, position, id);
    }

    // ------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
        case R.id.stop:
            if (audioService != null)
            {
                final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
            handled = true;
            break;
        case R.id.refresh:
            {
                // Save list position when pressing refresh.
                saveListPosition();
                // expandPlaylist rebuilds the list from the resources and shows progress.
                expandPlaylist();
            }
            handled = true;
            break;
        case R.id.share:
            startActivity(createShareIntent());
            handled = true;
            break;
        // The shuffle items leave handled false, so after the mode changes they also go to
        // ActivityHelper and the superclass.
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
        // The repeat items count as handled only when a playlist exists; otherwise they fall
        // through to ActivityHelper.
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        // Scrolls to the service's current index only while it plays this playlist; otherwise, or
        // at index -1, the break is skipped and a no-current-track toast is shown.
        case R.id.goto_current_track:
            if (playlist != null)
            {
                final AudioService audioService = this.audioService;
                if (isPlayingCurrentPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1)
                {
                    getListView().setSelection(audioService.getPlaylist().getCurrentIndex());
                    handled = true;
                    break;
                }
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        default:
            break;
        }

        // Items this method did not handle go to ActivityHelper first, then to the superclass.
        return handled || ActivityHelper.handleOptionsItemSelected(this, item) || super.onOptionsItemSelected(item);
    }

    // ------------------------------------------------------------------------

    @Override
    protected void onPause()
    {
        ActivityTracker.onPause(this);
        super.onPause();
        // The position is saved on every pause so refreshList can restore it.
        saveListPosition();
        // Reset here; onRetainNonConfigurationInstance sets it during a configuration change.
        retainingConfig = false;
    }

    // ------------------------------------------------------------------------

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 fills the track info view from the trackInfo fields; each optional section's
        // heading, divider and text are shown only when its text is non-empty, and hidden
        // otherwise.
        if (id == 2)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView textView;

                    // Show title.
                    if ((textView = (TextView) trackInfoView.findViewById(R.id.title_text)) != null)
                    {
                        // A missing or empty title shows track_has_no_title, so the title row is
                        // never blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            textView.setText(trackInfoTitle);
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }
                    
                    // Show artist, album, year info if we have it.
                    {
                        View titleView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (titleView != null)
                                titleView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (textView != null)
                            {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (titleView != null)
                                titleView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                    }
                    {

                        View titleView = trackInfoView.findViewById(R.id.album_heading);
                        View lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (titleView != null)
                                titleView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (textView != null)
                            {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (titleView != null)
                                titleView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                    }
                    {
                        View titleView = trackInfoView.findViewById(R.id.year_heading);
                        View lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (titleView != null)
                                titleView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (textView != null)
                            {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (titleView != null)
                                titleView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                    }
                    {
                        View titleView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (titleView != null)
                                titleView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (textView != null)
                            {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (titleView != null)
                                titleView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                    }

                    // Finally show the description.
                    {
                        View titleView = trackInfoView.findViewById(R.id.description_heading);
                        View lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (titleView != null)
                                titleView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (textView != null)
                            {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                // The scroll view gets a posted runnable, which runs on a later
                                // pass of the message queue, after this method returns.
                                if (scrollView != null)
                                    scrollView.post(new ScrollToBottomRunnable(this, scrollView));
                            }
                        }
                        else
                        {
                            if (titleView != null)
                                titleView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem trackInfoItem = this.trackInfoItem;
            if (trackInfoItem != null)
            {
                if (trackInfoItem.getType().isLiveStream())
                {
                    // An unchanged stream URI posts empty metadata at once, so setTrackInfo uses
                    // only the item's title and description.
                    if (isHtmlChanged(trackInfoItem.getUri()))
                    {
                        // Fetch the stream metadata in the background.
                        this.trackInfoItem = trackInfoItem;
                        final TextLoadCallback callback = new TextLoadCallback(this, trackInfoItem);
                        final MetadataTask2 task = new MetadataTask2(callback);
                        metadataTask = task;
                        task.execute(new String[] { trackInfoItem.getUri() });
                    }
                    else
                        postTrackInfo(trackInfoItem, StreamMetadata.empty());
                }
                else
                {
                    this.trackInfoItem = trackInfoItem;
                    final AudioLoadCallback callback = new AudioLoadCallback(this, trackInfoItem);
                    if (trackInfoItem.isAsset())
                    {
                        // Load track metadata from the app's assets.
                        final MetadataLoader loader = new MetadataLoader(callback);
                        metadataTask = loader;
                        try
                        {
                            final String uri = trackInfoItem.getUri();
                            final String folder = (playlist != null) ? playlist.getFolder() : null;
                            // The asset path is the playlist folder plus the URI, for example
                            // folder music and URI a.mp3 give music/a.mp3; a null or empty folder
                            // uses the URI alone.
                            final String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                            loader.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            metadataTask = null;
                            this.trackInfoItem = null;
                            if (uiHandler != null)
                                uiHandler.post(new IoErrorRunnable66822(this, trackInfoItem));
                        }
                    }
                    else
                    {
                        // Load track metadata from the track's URI.
                        final AudioFileLoader loader = new AudioFileLoader(callback);
                        metadataTask = loader;
                        loader.execute(new String[] { trackInfoItem.getUri() });
                    }
                }
            }
            else
            {
                // There is no item to describe, so an unable-to-get-info runnable is posted.
                if (uiHandler != null)
                    uiHandler.post(new UnableToGetInfoRunnable(this));
            }
        }
    }

    // ------------------------------------------------------------------------

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the stored modes; any mode other than SEQUENTIAL
        // checks shuffle on, and unknown repeat modes check off.
        MenuItem submenu = menu.findItem(R.id.shuffle_mode);
        if (submenu != null)
        {
            final SubMenu subMenu = submenu.getSubMenu();
            if (subMenu != null)
            {
                int itemId;
                ShuffleMode playlistMode = getShuffleMode();
                if (playlistMode == ShuffleMode.SEQUENTIAL)
                    itemId = R.id.shuffle_mode_off;
                else
                    itemId = R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        submenu = menu.findItem(R.id.repeat_mode);
        if (submenu != null)
        {
            final SubMenu subMenu = submenu.getSubMenu();
            if (subMenu != null)
            {
                final RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode)
                {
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
                MenuItem item = subMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // ------------------------------------------------------------------------

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists reload on return: an EXPANDED status starts a fresh expansion,
        // SAVED loads with a 24-hour max age, and any other status keeps the current list.
        if (playlistExpandable)
        {
            ActivityTracker.onRestart();
            final PlaylistStatus playlistStatus = Audio66822_PlaylistManager.getPlaylistStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    // ------------------------------------------------------------------------

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept until onResume, when the list view applies it.
        listState = savedInstanceState.getParcelable("listState");
    }

    // ------------------------------------------------------------------------

    @Override
    protected void onResume()
    {
        super.onResume();
        // Applied once and then cleared, so a later resume does not scroll back.
        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityTracker.onResume(this);
    }

    // ------------------------------------------------------------------------

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Marks a configuration-change recreation; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    // ------------------------------------------------------------------------

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stored under listState and read back in onRestoreInstanceState.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // A non-null item means a metadata fetch was pending; onCreate then loads with a max age
        // of 0.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastPageHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is refreshed only while the dialog is showing and its view exists;
        // otherwise the last value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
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
        // The deferred progress and refresh flags survive recreation, since the options menu is
        // built after onCreate.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // ------------------------------------------------------------------------

    @Override
    protected void onStart()
    {
        super.onStart();
        ActivityTracker.onStart(this);

        ActivityHelper.updateActionBar(getSupportActionBar(), themeIndex);

        // Get local player preferences.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to local service.
        if (!serviceBound && !bindPending)
        {
            // bindPending is set before bindService so that a second onStart before the bind
            // completes does not bind again.
            bindPending = true;
            final Intent intent = new Intent("azmah.music.classic.audio.action.START", null, this, AudioService.class);
            intent.putExtra("azmah.music.classic.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts from the audio service.
        if (audioReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("azmah.music.classic.broadcast.STATE_CHANGED");
            filter.addAction("azmah.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("azmah.music.classic.broadcast.POSITION_CHANGED");
            filter.addAction("azmah.music.classic.broadcast.TRACK_CHANGED");
            filter.addAction("azmah.music.classic.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Each receiver is created and registered once per start; the null checks pair with
            // onStop clearing the fields.
            audioReceiver = new Audio66822$AudioServiceReceiver(this);
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }

        // Register for broadcasts from the set ringtone service.
        if (ringtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("azmah.music.classic.SetRingtoneService.RINGTONE_SET");
            filter.addAction("azmah.music.classic.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio66822$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        // Register for broadcasts from the playlist manager.
        if (playlistManagerReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("azmah.music.classic.Audio66822.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("azmah.music.classic.Audio66822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("azmah.music.classic.Audio66822.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("azmah.music.classic.Audio66822.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("azmah.music.classic.Audio66822.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio66822$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // Update UI.
        updateNowPlaying();
    }

    // ------------------------------------------------------------------------

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio66822_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unbinds after a completed or pending bind; both flags reset so onStart binds again.
        if (serviceBound || bindPending)
        {
            // Detach our existing connection.
            unbindService(audioConnection);
            // Both flags reset so the next onStart binds again.
            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drop cached views so they are looked up again.
        trackTitleView = null;
        seekBar = null;
        // hideProgress also clears progressPending, so a deferred indicator is dropped.
        hideProgress();
        ActivityTracker.onStop(this);
    }

    // ------------------------------------------------------------------------

    @Override
    protected void onUserLeaveHint()
    {
        final AudioService audioService = this.audioService;
    }

    // ------------------------------------------------------------------------

    private boolean hasPhoneService()
    {
        final TelephonyManager phoneService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Returns true when no TelephonyManager is returned or the phone type is anything but
        // NONE; only a reported PHONE_TYPE_NONE gives false.
        if (phoneService == null || phoneService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;
        return false;
    }

    // ------------------------------------------------------------------------

    private Intent createShareIntent()
    {
        String description = "";
        // With a prepared service, the text is the now-playing title in listening_to form followed
        // by a space and the shareable URI, or the URI alone when the title is empty or no_track.
        // Otherwise the activity playlist's current item is described.
        if (audioService != null && audioService.isPrepared())
        {
            final String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                description = getString(R.string.listening_to, trackTitle);
            AudioItem trackInfo = audioService.getCurrentItem();
            if (trackInfo != null && trackInfo.hasShareableUri())
            {
                if (description.length() > 0)
                    description += " ";
                description += trackInfo.getUri();
            }
        }
        else if (playlist != null)
        {
            final int cursor = playlist.getCurrentIndex();
            if (cursor != -1)
            {
                final AudioItem selectedItem = playlist.getCurrentItem(); 
                description = describeItem(selectedItem);
            }
        }
        // Falls back to listening_to with the app title when nothing else produced text.
        if (description.length() == 0)
            description = getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeIndex));

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, description);
        return shareIntent;
    }

    // ------------------------------------------------------------------------

    private String describeItem(final AudioItem selectedItem)
    {
        String description = "";
        // Builds the title, then the present artist, album and year in parentheses joined by a
        // comma and space, then a shareable URI. For example, title Song, no artist, album Best
        // and year 1999 give Song (Best, 1999). An item with no title uses its URI alone, without
        // the extra parts.
        if (selectedItem != null)
        {
            description = selectedItem.getTitle();
            if (description == null || description.length() <= 0)
            {
                description = selectedItem.getUri();
                if (description == null || description.length() <= 0)
                    description = "";
            }
            else
            {
                final String artist = selectedItem.getArtist();
                final String album = selectedItem.getAlbum();
                final String year = selectedItem.getYear();
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear)
                {
                    description += " (";
                    if (haveArtist)
                    {
                        description += artist;
                        if (haveAlbum)
                            description += ", " + album;
                        if (haveYear)
                            description += ", " + year;
                    }
                    else if (haveAlbum)
                    {
                        description += album;
                        if (haveYear)
                            description += ", " + year;
                    }
                    else if (haveYear)
                        description += year;
                    description += ")";
                }
                if (selectedItem.hasShareableUri())
                {
                    String url = selectedItem.getUri();
                    if (description.length() > 0)
                        description += " ";
                    description += url;
                }
            }
        }

        // Non-empty text is wrapped in the listening_to format; empty text is returned as is.
        final String prefix = description.length() > 0 ? getString(R.string.listening_to, description) : "";
        return prefix;
    }

    // ------------------------------------------------------------------------

    private void showProgress()
    {
        // Without a refresh item the request is kept in progressPending and replayed by
        // onCreateOptionsMenu.
        if (refreshItem != null)
        {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    // ------------------------------------------------------------------------

    final void hideProgress()
    {
        // Works with or without a menu and always clears the pending flag.
        if (refreshItem != null)
            refreshItem.setActionView(null);
        progressPending = false;
    }

    // ------------------------------------------------------------------------

    private void setAsRingtone(int selectedIndex, int ringtoneType)
    {
        // Needs mounted external storage, a playlist, a valid index and a non-live item; a
        // ringtone also needs hasPhoneService, while notification and alarm sounds do not. The
        // work runs in SetRingtoneService with the item, folder and type as extras.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                final AudioItem selectedItem = playlist.isValidIndex(selectedIndex) ? playlist.getItem(selectedIndex) : null; 
                if (selectedItem != null)
                {
                    if (selectedItem.getType().isLiveStream())
                    {
                        // Live streams cannot be used as ringtones.
                        final String toastText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("azmah.music.classic.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("azmah.music.classic.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("azmah.music.classic.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            final String toastText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    // ------------------------------------------------------------------------

    private String getRingtoneTypeName(int ringtoneType)
    {
        String ringtoneTypeName = "";
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            ringtoneTypeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            ringtoneTypeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            ringtoneTypeName = getString(R.string.alarm_sound);
            break;
        default:
            // Only the ringtone, notification and alarm types are accepted; any other type throws
            // IllegalArgumentException.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    // ------------------------------------------------------------------------

    final void updateNowPlaying()
    {
        // The seek bar is looked up on each call because onStop clears the field; without it
        // nothing here runs.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The bar is enabled only while the service plays this playlist; otherwise it is
            // disabled and the buttons are left as they are.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    // Max and progress both come from the service, so the bar shows the position
                    // as a fraction of the duration.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the title view is not cached,
                    // for example after playTrack or onStop cleared it.
                    if (trackTitleView == null) 
                        setTrackTitle(audioService.getNowPlayingText());
                    final int progressSeekPos = audioService.getCurrentPosition();
                    // A position or duration of -1 is shown as 0:00.
                    if (progressSeekPos != -1)
                    {
                        seekBar.setProgress(progressSeekPos);
                        setCurrentTime(TimeFormatter.format(progressSeekPos));  
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");
                    // progressUpdater is posted once, 1000 ms later, and only while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);
                // A new seek listener is attached on every call, replacing the old one.
                seekBar.setOnSeekBarChangeListener(new SeekListener2(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }

    // ------------------------------------------------------------------------

    // Returns true if the audio service holds this activity's playlist.
    final boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    
    // ------------------------------------------------------------------------

    private void updatePlayPauseButtons(boolean controlsVisible)
    {
        // Show the pause button only while the service plays this playlist.
        boolean enablePlayPause = (controlsVisible && isPlayingCurrentPlaylist());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (enablePlayPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (enablePlayPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // ------------------------------------------------------------------------

    static void showPlayPauseButtons(Audio66822 activity, boolean controlsVisible)
    {
        activity.updatePlayPauseButtons(controlsVisible);
    }

    // ------------------------------------------------------------------------

    private boolean isHtmlChanged(String uri)
    {
        // A null URI counts as unchanged; any other URI differing from lastPageHtml, including
        // when that is null, counts as changed.
        return (uri != null && !uri.equals(lastPageHtml));
    }

    // ------------------------------------------------------------------------

    static boolean hasHtmlChanged(Audio66822 activity, String uri)
    {
        return activity.isHtmlChanged(uri);
    }

    // ------------------------------------------------------------------------

    private void setTotalTime(String formattedTime)
    {
        if (timeTotal == null)
            timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setText(formattedTime);
    }

    // ------------------------------------------------------------------------

    final void setCurrentTime(String formattedTime)
    {
        // Looking up timeCurrent here also lets stopTimeBlinking act, since it requires this
        // field.
        if (timeCurrent == null)
            timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setText(formattedTime);
    }

    // ------------------------------------------------------------------------

    final void expandPlaylist()
    {
        // Publishes a playlist with the fixed id, the current modes and no tracks added as the
        // manager's current playlist, then starts EXPAND with the four resource array ids and asks
        // for the result to be saved to the JSON file.
        final Intent intent = new Intent("azmah.music.classic.Audio66822.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio66822_PlaylistManager.class);
        final Playlist newplaylist = new PlaylistBuilder(this)
            .setId("Audio66822/playlist_483263_499528_66822")
            .setExpandMode(ExpandMode.AUTOMATIC)
            .setShuffleMode(getShuffleMode())
            .setRepeatMode(getRepeatMode())
            .setOwnerClassName(getClass().getName())
            .build();
        if (newplaylist != null)
        {
            Audio66822_PlaylistManager.setCurrentPlaylist(newplaylist);
            intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio66822_track_files);
            intent.putExtra("azmah.music.classic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio66822_track_titles);
            intent.putExtra("azmah.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio66822_track_descriptions);
            intent.putExtra("azmah.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio66822_track_types);
            intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", "Audio66822_playlist.json");
            intent.putExtra("azmah.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showProgress();
        }
        else
        {
            // If the builder returns null, no expansion starts and the existing list is redrawn.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    // ------------------------------------------------------------------------

    final void setTrackTitle(String trackTitle)
    {
        // statusText is updated even when the title view cannot be found, so saved state and the
        // receivers' no_track checks see the latest title.
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    // ------------------------------------------------------------------------

    private void playTrack(final int position)
    {
        // The cursor moves first so the service, handed this playlist below, has it at the chosen
        // track. The list adapter must be set, and its item at the same position must be non-null
        // for playback to start.
        if (playlist != null)
            playlist.setCurrentIndex(position);
        final AudioItem selectedItem = (AudioItem) getListAdapter().getItem(position); 
        if (selectedItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
            audioService.setResumePending(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("azmah.music.classic.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing trackTitleView makes updateNowPlaying take the title from the service.
            trackTitleView = null;
            // If the service is not bound, the play intent is reused to bind it and
            // updateNowPlaying is skipped; otherwise the display refreshes at once.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateNowPlaying();
        }
    }

    // ------------------------------------------------------------------------

    static void playFirstTrack(Audio66822 activity)
    {
        activity.playTrack(0);
    }

    // ------------------------------------------------------------------------

    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // One Toast is created and reused, with its text replaced on each call.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // ---------------------------------------------------------------------------
    
    final void savePlaylist()
    {
        final Intent intent = new Intent("azmah.music.classic.Audio66822.PlaylistManager.action.SAVE", null, this, Audio66822_PlaylistManager.class);
        intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", "Audio66822_playlist.json");
        // The activity playlist is published to the manager right before SAVE is started with the
        // JSON file name.
        Audio66822_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // ------------------------------------------------------------------------
    
    private void saveListPosition()
    {
        // Stores the first visible row and its top offset, for example row 12 scrolled up by 30 px
        // gives listIndex 12 and listTop -30, which refreshList passes to setSelectionFromTop. The
        // player state and cursor are stored too when a playlist exists.
        int listIndex = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int listTop = (v == null) ? 0 : v.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }            
        }
    }
    
    // ------------------------------------------------------------------------

    final ShuffleMode getShuffleMode()
    {
        ShuffleMode result = null;
        final SharedPreferences settings = getSharedPreferences("azmah.music.classic.AudioActivity", MODE_PRIVATE);
        if (settings != null)
        {
            // The default is SEQUENTIAL. valueOf throws IllegalArgumentException for a stored name
            // that is not a ShuffleMode constant.
            String playlistMode = settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            // valueOf never returns null, so the fallback below runs only when
            // getSharedPreferences returned null; it tries the playlist, then the service, then
            // SEQUENTIAL.
            result = ShuffleMode.valueOf(playlistMode);
        }
        if (result == null)
        {
            if (playlist != null)
                result = playlist.getShuffleMode();
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    // ------------------------------------------------------------------------

    final RepeatMode getRepeatMode()
    {
        RepeatMode result = null;
        final SharedPreferences settings = getSharedPreferences("azmah.music.classic.AudioActivity", MODE_PRIVATE);
        if (settings != null)
        {
            // Defaults to OFF; valueOf throws on a stored name that is not a RepeatMode constant,
            // and the playlist, service or OFF fallback applies only when no preferences object is
            // returned.
            String repeatMode = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
            result = RepeatMode.valueOf(repeatMode);
        }
        if (result == null)
        {
            if (playlist != null)
                result = playlist.getRepeatMode();
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = RepeatMode.OFF;
        }
        return result;
    }
    
    // ------------------------------------------------------------------------

    private void postTrackInfo(final AudioItem trackInfoItem,
            StreamMetadata metadata)
    {
        // The task and pending item are cleared before posting, so a recreated activity does not
        // restart the fetch; the runnable receives the item through its argument.
        this.metadataTask = null;
        this.trackInfoItem = null;
        if (uiHandler != null)
            uiHandler.post(new TrackInfoRunnable66822(this, trackInfoItem, metadata));
    }

    // ------------------------------------------------------------------------

    static void postTrackInfoFor(Audio66822 activity, AudioItem item, StreamMetadata metadata)
    {
        activity.postTrackInfo(item, metadata);
    }

    // ------------------------------------------------------------------------

    // Fills the track info fields from the item and, if present, its stream metadata.
    static void setTrackInfo(Audio66822 activity, AudioItem item, StreamMetadata metadata)
    {
        // Non-empty metadata puts the song title under the item title after two line separators
        // and builds a five-line status block: online or offline, current and unique listeners,
        // peak, maximum and bitrate, with a zero stream status read as offline. Artist, album and
        // year are always cleared, so onPrepareDialog hides those sections.
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            final String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
                activity.trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
            else
                activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = new StringBuilder()
                .append(metadata.getStreamStatus() != 0 ? activity.getString(R.string.metadata_status_online)
                        : activity.getString(R.string.metadata_status_offline))
                .append(newline)
                .append(activity.getString(R.string.metadata_current_listeners,
                        Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())))
                .append(newline)
                .append(activity.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners())))
                .append(newline)
                .append(activity.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners())))
                .append(newline)
                .append(activity.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
                .toString();
        }
        else
        {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
    }

    // ------------------------------------------------------------------------

    // Hands the new playlist to the audio service, keeping its cursor near the track it is on.
    static void synchronizeAudioService(Audio66822 activity, Playlist newplaylist)
    {
        // Nothing happens without a service or a new playlist.
        if (activity.audioService != null && newplaylist != null)
        {
            final Playlist oldPlaylist = activity.audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.ensureInitialized();
                // If the service holds another instance of a different playlist, the method
                // returns without touching the service. For the same playlist, the service's
                // cursor is kept if it still points at the service's current item; otherwise that
                // item is looked up in the new playlist by identity, then by URI. An index the new
                // playlist rejects leaves its cursor as it was.
                if (!oldPlaylist.isSameInstance(activity.playlist))
                {
                    if (!oldPlaylist.isSamePlaylist(newplaylist))
                        return;
                    int cursor = oldPlaylist.getCurrentIndex();
                    if (cursor == -1 || !AudioItem.isSameItem(oldPlaylist.getItem(cursor), activity.audioService.getCurrentItem()))
                    {
                        final AudioItem trackInfo = activity.audioService.getCurrentItem();
                        if (trackInfo != null)
                        {
                            cursor = newplaylist.indexOf(trackInfo);
                            if (cursor == -1)
                                cursor = newplaylist.indexOfUri(trackInfo.getUri());
                        }
                        else
                            cursor = -1;
                    }
                    if (newplaylist.isValidIndex(cursor))
                        newplaylist.setCurrentIndex(cursor);
                }
                // The new playlist takes the service's player state, whether or not the cursor was
                // carried over.
                newplaylist.setPlayerState(activity.audioService.getPlayerState());
            }
            // Also reached when the service held no playlist, so the new one is installed
            // directly.
            activity.audioService.setPlaylist(newplaylist);
            activity.audioService.refreshPlaylist();
        }
    }

    // ------------------------------------------------------------------------

    static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    static boolean updatesOnPlay()
    {
        // Returns true in every case; the receivers call it before updateNowPlaying and ignore the
        // result.
        return true;
    }

    static boolean isCached(Audio66822 activity, String uri)
    {
        // True only with a bound cache service, a non-empty URI and a file that exists at the
        // cache path for that URI.
        return activity.cacheService != null && uri != null && uri.length() > 0
                && new File(activity.cacheService.getItemPath(uri)).exists();
    }

    static boolean reportsMissingSeekBar()
    {
        return false;
    }

    static boolean showsNowPlayingText()
    {
        return true;
    }

    static int resetTrackInfoScrollY(Audio66822 activity)
    {
        // Resets the saved dialog scroll offset and returns the new value, 0.
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static boolean handlesCacheEvents()
    {
        return false;
    }

    static AudioItem clearTrackInfoItem(Audio66822 activity)
    {
        // Drops the pending track info item and returns null.
        activity.trackInfoItem = null;
        return null;
    }

    static MetadataListener clearMetadataTask(Audio66822 activity)
    {
        // Drops the metadata task reference without cancelling it.
        activity.metadataTask = null;
        return null;
    }

    static void stopTimeBlinking(Audio66822 activity)
    {
        // Acts only once timeCurrent has been looked up; the time is made visible so stopping
        // never leaves it hidden mid-blink.
        if (activity.timeBlinker != null && activity.timeCurrent != null)
        {
            activity.timeBlinker.stop();
            activity.timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    static void resetSeekBar(Audio66822 activity)
    {
        // Looks the seek bar up again if onStop cleared it, then zeroes both the bar and the
        // current time.
        if (activity.seekBar == null)
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        if (activity.seekBar != null)
            activity.seekBar.setProgress(0);
        activity.setCurrentTime("0:00");
    }

    static void startTimeBlinking(Audio66822 activity)
    {
        // Started from the receivers on Paused and stopped by stopTimeBlinking.
        if (activity.timeBlinker != null)
            activity.timeBlinker.start();
    }

    static boolean clearPlaylistSync(Audio66822 activity)
    {
        // Cancels the one-shot sync that refreshList would run.
        activity.needsPlaylistSync = false;
        return false;
    }

    static PlaylistLoader clearPendingLoader(Audio66822 activity)
    {
        // Drops the pending loader reference and returns null.
        activity.pendingLoader = null;
        return null;
    }
}
