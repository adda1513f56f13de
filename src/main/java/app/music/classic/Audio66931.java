/*
 * Screen that lists one fixed playlist of audio tracks and drives a separately running audio
 * service to play them. The playlist is either built straight from resource arrays or, when
 * expandable, loaded or expanded by a playlist manager service that reports back through
 * broadcasts. onStart binds the audio service and registers three broadcast receivers, and onStop
 * unbinds and unregisters them. Receivers, service connections and callback helpers write into
 * package-visible fields such as audioService, playlist, seekBar and timeBlinker, so most methods
 * null-check those first. Shuffle and repeat modes are kept in shared preferences and mirrored
 * into both the activity's playlist and the service.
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio66931 extends SherlockListActivity implements View.OnClickListener {
    static boolean debugFlag = true;

    /**
     * Ids for showDialog; onCreateDialog builds each dialog once and onPrepareDialog fills it
     * before every showing.
     */
    private static final int LOG_DIALOG_ID = 0;
    private static final int INFO_DIALOG_ID = 2;
    private static final int LOADING_DIALOG_ID = 3;

    /**
     * The same instance must be passed to bindService and unbindService, which onStart, playTrack
     * and onStop all do.
     */
    private ServiceConnection serviceConnection = new AudioServiceConnection3(this);

    /**
     * Package-visible so the connection and receivers can reach the bound service; onDestroy
     * clears it, and most uses check it for null first.
     */
    AudioService audioService;

    private ImageView backgroundImage;

    private Audio66931$AudioServiceReceiver audioServiceReceiver;
    private Audio66931$PlaylistManagerReceiver playlistReceiver;
    private Audio66931$SetRingtoneReceiver ringtoneReceiver;

    private View trackInfoView;
    /**
     * Restored in onCreate and saved in onSaveInstanceState; onPrepareDialog fills the info dialog
     * only while this is true.
     */
    boolean showingTrackInfo;

    private MetadataListener loadTask;
    /**
     * ListView scroll state carried from onRestoreInstanceState to onResume, then dropped after it
     * is applied once.
     */
    private Parcelable listState;
    private boolean retainingConfig;
    /**
     * Item whose track info is being fetched; onPrepareDialog reads it when the loading dialog
     * opens, and it is saved so a recreated screen knows a fetch was under way.
     */
    AudioItem pendingItem;
    MetadataListener metadataTask;
    /**
     * Volatile, so a write on one thread is seen by another; isNewBadHtml compares a URI with it
     * to skip a repeat metadata fetch.
     */
    volatile String lastBadHtml;
    /**
     * The track info fields from here to trackDescription fill the info dialog and are saved and
     * restored across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    int scrollY;
    String trackDescription;

    private static ThemeHelper themer = new ThemeHelper();
    /**
     * -1 means not yet resolved; onCreate resolves it once.
     */
    int themeId = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The activity's own playlist. Manager broadcasts may replace it, and isSamePlaylist against
     * the service's playlist decides whether this screen controls playback.
     */
    Playlist playlist;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Reused by showToast, so each message overwrites the text of one toast instead of creating
     * another.
     */
    private Toast toast = null;

    /**
     * These views are found lazily by their setters; onStop nulls trackTitleView and seekBar so
     * they are looked up again after a restart.
     */
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    PlaylistLoader playlistObserver;
    /**
     * serviceStarted marks that a bind was requested; with serviceBound it keeps onStart and
     * playTrack from binding twice and tells onStop to unbind.
     */
    boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Switches for the context menu entries and the share action; all start true and this class
     * never changes them.
     */
    private boolean alarmEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When set, refreshList plays track 0 if the service is idle or active on another playlist,
     * then clears it; onCreate resets it to false.
     */
    boolean needsRefresh;
    boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so posted runnables run on the main
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Decides in onCreate and onRestart whether the playlist comes from the manager or straight
     * from resources.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * applies it.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; without it the item is removed.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;

    /**
     * Added to list positions to get playlist indices; this class never assigns it, so it stays 0.
     */
    private int listOffset;
    /**
     * When null, download and delete requests are sent to the cache service as intents instead of
     * direct calls.
     */
    AudioCacheService cacheService;

    private int rotation = -1;

    private ServiceConnection playlistConnection = new PlaylistServiceConnection(this);

    ProgressIndicator timeBlinker =
            new ProgressIndicator(new ProgressListener3(this));

    /**
     * Posted on the seek bar one second later by updateSeekBar while the service is playing.
     */
    Runnable progressUpdater = new ProgressTicker(this);

    boolean isStarted;

    /**
     * Last text given to setTrackTitle; receivers compare it with the no_track string, and it is
     * saved and restored across recreation.
     */
    String statusText;

    /**
     * Builds the share text for an item. Title "Song", artist "A", no album and year "1999" give
     * "Song (A, 1999)"; if the item has a shareable URI, " " plus its URI is appended. With no title, the
     * URI alone is used, or "" if there is none. A non-empty result goes through the listening_to
     * format string; an empty one is returned as "".
     */
    private String describeItem(AudioItem item) {
        String desc = ""; //$NON-NLS-1$

        if (item != null) {
            String title = item.getTitle();
            if ((title != null) && (title.length() > 0)) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasArtist || hasAlbum || hasYear) {
                    String info = " (";

                    if (hasArtist) {
                        info = info + artist;
                        if (hasAlbum) {
                            info = info + ", " + album; //$NON-NLS-1$
                        }
                        if (hasYear) {
                            info = info + ", " + year; //$NON-NLS-1$
                        }
                    } else if (hasAlbum) {
                        info = info + album;
                        if (hasYear) {
                            info = info + ", " + year; //$NON-NLS-1$
                        }
                    } else if (hasYear) {
                        info = info + year;
                    }

                    info = info + ")"; //$NON-NLS-1$
                    title = title + info;
                }

                desc = title;

                if (item.hasShareableUri()) {
                    if (desc.length() > 0) {
                        desc = desc + " "; //$NON-NLS-1$
                    }

                    desc = desc + item.getUri();
                }
            } else {
                if (item.getUri() != null && item.getUri().length() > 0) {
                    desc = item.getUri();
                } else {
                    desc = ""; //$NON-NLS-1$
                }
            }
        }

        return (desc.length() > 0) ? getString(R.string.listening_to, desc) : ""; //$NON-NLS-1$
    }

    /**
     * Checks run in a fixed order and the first failure shows a toast and returns: storage
     * mounted, playlist present, index valid, not a live stream, and for type 1 a voice-capable
     * device. type is 1, 2 or 4, as ringtoneTypeName maps them; the actual work runs in
     * SetRingtoneService.
     */
    private void setRingtone(int index, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.getType().isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!isVoiceCapable() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        // The cast requires the AudioItem to be Parcelable, or it throws ClassCastException.
        intent.putExtra("azmah.music.classic.SetRingtoneService.AUDIO_ITEM", (Parcelable) item); //$NON-NLS-1$
        intent.putExtra("azmah.music.classic.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder()); //$NON-NLS-1$
        intent.putExtra("azmah.music.classic.SetRingtoneService.RINGTONE_TYPE", type); //$NON-NLS-1$
        this.startService(intent);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing a maximum age in
     * milliseconds. onCreate passes one day, or 0 when returning to the track info dialog; the
     * playlist receiver handles the LOADED and NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("azmah.music.classic.Audio66931.PlaylistManager.action.LOAD", //$NON-NLS-1$
                null, this, Audio66931_PlaylistManager.class);
        intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", "Audio66931_playlist.json"); //$NON-NLS-1$ //$NON-NLS-2$
        intent.putExtra("azmah.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge); //$NON-NLS-1$
        startService(intent);
    }

    /**
     * Binds the current playlist to the list, creating a PlaylistAdapter on first use and swapping
     * the playlist in later, then restores the scroll position and, if needsRefresh is set, may
     * start playback.
     */
    void refreshList(ListView list) {
        if (list == null) {
            return;
        }

        if (this.getListAdapter() == null) {
            this.setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio66931));
        } else {
            // A non-null adapter must be a PlaylistAdapter, or the cast throws ClassCastException.
            PlaylistAdapter adapter = (PlaylistAdapter) this.getListAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the first visible row and its pixel offset saved by saveListState; with no
        // saved values the list starts at the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0); //$NON-NLS-1$
            int top = prefs.getInt("listTop", 0); //$NON-NLS-1$
            this.getListView().setSelectionFromTop(index, top);
        }

        if (needsRefresh && (playlist != null) && (audioService != null)) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Plays track 0 when the service is idle, or when it is active on a different
            // playlist; the flag is cleared either way.
            if (audioService.isIdle() || (audioService.isActive() && !samePlaylist)) {
                playTrack(0);
            }

            needsRefresh = false;
        }
    }

    /**
     * True for a non-null string that differs from lastBadHtml; onPrepareDialog fetches stream
     * metadata only in that case.
     */
    boolean isNewBadHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * Makes index the playlist's current track, hands the whole playlist to the service, and sends
     * the play action with the index. If the adapter has no item there or the service is not
     * bound, only the current index moves.
     */
    void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem current = (AudioItem) this.getListAdapter().getItem(index);
        if ((current == null) || (audioService == null)) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.refreshPlaylist();
        audioService.setResumePending(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("azmah.music.classic.extra.TRACK_INDEX", index); //$NON-NLS-1$
        this.startService(intent);

        // Dropped so the next updateSeekBar sees a null title view and refreshes the title from
        // the service's now-playing text.
        this.trackTitleView = null;

        // When not yet bound, binds with the same play intent; otherwise the seek bar is refreshed
        // at once.
        if (!serviceBound) {
            serviceStarted = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            this.updateSeekBar();
        }
    }

    private void showToast(String message) {
        if ((message == null) || (message.length() <= 0)) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); //$NON-NLS-1$
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Maps the type codes used by setRingtone and the context menu to display names: 1 ringtone, 2
     * notification sound, 4 alarm sound; any other value throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String result;
        
        switch (type) {
        case 1:
            result = getString(R.string.ringtone);
            break;
        case 2:
            result = getString(R.string.notification_sound);
            break;
        case 4:
            result = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type); //$NON-NLS-1$
        }
        
        return result;
    }

    /**
     * Looks the total time view up once and caches it; if the layout lacks it, the call changes
     * nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup for the current time view, which the receivers also use for the blinker.
     */
    final void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Builds a playlist without tracks that has this screen's fixed id and current modes, makes it
     * the manager's current playlist, and asks the manager to fill it from the four track resource
     * arrays and save the result. The spinner shows until the receiver sees EXPANDED or an
     * ERROR_EXPANDING status.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("azmah.music.classic.Audio66931.PlaylistManager.action.EXPAND", //$NON-NLS-1$
                null, this.getApplicationContext(), Audio66931_PlaylistManager.class);

        Playlist newPlaylist = new PlaylistBuilder(this)
            .setId("Audio66931/playlist_483263_499528_66931") //$NON-NLS-1$
            .setExpandMode(ExpandMode.AUTOMATIC)
            .setShuffleMode(getShuffleMode())
            .setRepeatMode(getRepeatMode())
            .setOwnerClassName(getClass().getName())
            .build();

        if (newPlaylist != null) {
            Audio66931_PlaylistManager.setCurrentPlaylist(newPlaylist);

            intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILES_RES_ID", //$NON-NLS-1$
                    R.array.Audio66931_track_files);

            intent.putExtra("azmah.music.classic.PlaylistManager.extra.TITLES_RES_ID", //$NON-NLS-1$
                    R.array.Audio66931_track_titles);

            intent.putExtra("azmah.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", //$NON-NLS-1$
                    R.array.Audio66931_track_descriptions);

            intent.putExtra("azmah.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID", //$NON-NLS-1$
                    R.array.Audio66931_track_types);

            intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", "Audio66931_playlist.json"); //$NON-NLS-1$ //$NON-NLS-2$

            intent.putExtra("azmah.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); //$NON-NLS-1$

            this.startService(intent);
            
            this.showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

            this.refreshList(this.getListView());
        }
    }

    /**
     * statusText is updated even if the view is missing, so receivers and saved state see the
     * latest title.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The stored REPEAT_MODE wins, with OFF when none is stored. The playlist, then the service,
     * then OFF are used only when getSharedPreferences returns null. A stored name that is not a
     * RepeatMode makes valueOf throw.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeat = null;

        SharedPreferences appPrefs = this.getSharedPreferences(
                "azmah.music.classic.AudioActivity", MODE_PRIVATE); //$NON-NLS-1$

        if (appPrefs != null) {
            String mode = appPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name()); //$NON-NLS-1$
            repeat = RepeatMode.valueOf(mode);
        }

        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * Same order as getRepeatMode with PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    final ShuffleMode getShuffleMode() {
        ShuffleMode shuffle = null;

        SharedPreferences appPrefs = this.getSharedPreferences(
                "azmah.music.classic.AudioActivity", MODE_PRIVATE); //$NON-NLS-1$

        if (appPrefs != null) {
            String mode = appPrefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()); //$NON-NLS-1$
            shuffle = ShuffleMode.valueOf(mode);
        }

        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.getShuffleMode();
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * Applies the mode to the activity playlist, then to the service's playlist, updates the icon,
     * stores PLAYLIST_MODE and shows the message when it is non-empty.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.setShuffleMode(mode);
            // Only SHUFFLE reorders here; SEQUENTIAL just sets the mode.
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.setShuffleMode(mode);
            if (mode == ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled separately only when the activity has no
                // playlist or hasSameOrder reports false. Otherwise only the activity
                // playlist, which was shuffled above, is reshuffled.
                boolean shuffle = ((playlist != null) ? !audioPlaylist.hasSameOrder(playlist) : true);
                if (shuffle) {
                    audioPlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIcon(mode);

        SharedPreferences appPrefs = this.getSharedPreferences(
                "azmah.music.classic.AudioActivity", MODE_PRIVATE); //$NON-NLS-1$

        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name()); //$NON-NLS-1$
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            this.showToast(message);
        }
    }

    /**
     * Every mode other than SHUFFLE shows the off icon.
     */
    void updateShuffleIcon(ShuffleMode shuffle) {
        ImageView indicatorShuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (shuffle) {
            case SHUFFLE:
                indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;
            case SEQUENTIAL:
                indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            default:
                indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat is set on the service itself, then on the activity playlist, and
     * stored as REPEAT_MODE for getRepeatMode to read back.
     */
    private void setRepeatMode(RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null) {
            playlist.setRepeatMode(repeat);
        }

        this.updateRepeatIcon(repeat);

        SharedPreferences appPrefs = this.getSharedPreferences(
                "azmah.music.classic.AudioActivity", MODE_PRIVATE); //$NON-NLS-1$

        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name()); //$NON-NLS-1$
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            this.showToast(message);
        }
    }

    /**
     * Any mode not listed shows the off icon.
     */
    void updateRepeatIcon(RepeatMode repeat) {
        ImageView indicatorRepeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeat) {
            case ALL_TRACKS:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;
            case OFF:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;
            default:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }

    /**
     * Stores the first visible row and the top pixel of the first child (0 when there is none), so
     * refreshList can restore the exact scroll. Example: row 5 first and scrolled up 12 px saves
     * listIndex 5 and listTop -12, and setSelectionFromTop(5, -12) restores it. With a playlist it
     * also stores the player state name and current index; commit writes synchronously.
     */
    private void saveListState() {
        int firstVisible = this.getListView().getFirstVisiblePosition();

        View v = this.getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", firstVisible); //$NON-NLS-1$
                prefsEditor.putInt("listTop", top); //$NON-NLS-1$

                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.getPlayerState().name()); //$NON-NLS-1$
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex()); //$NON-NLS-1$
                }

                prefsEditor.commit();
            }
        }
    }

    /**
     * False while the service is unbound or there is no playlist; most controls use it to choose
     * between acting through the service and acting on the local playlist.
     */
    final boolean isPlayingThisPlaylist() {
        return (audioService != null) &&
            (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as voice capable; only PHONE_TYPE_NONE counts as not.
     */
    private boolean isVoiceCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)); 
    }

    /**
     * Dispatches footer controls by view id. Play, pause and stop do nothing until the service is
     * bound. Prev and next go through the service only when it plays this playlist; otherwise they
     * move this playlist's current index and redraw the list without playing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                // The playlist is handed over first, so the service starts this screen's current
                // index even if it was playing another list; with no playlist index 0 is sent.
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("azmah.music.classic.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0); //$NON-NLS-1$
                intent.putExtra("azmah.music.classic.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
                this.startService(intent);
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
        } else if (viewId == R.id.prev) {
            boolean playingNow = this.isPlayingThisPlaylist();
            if (playingNow) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                this.startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            boolean playingNow = this.isPlayingThisPlaylist();
            if (playingNow) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                this.startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle_box) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; the mode is read from preferences,
            // so it matches the icon.
            ShuffleMode shuffle = getShuffleMode();

            if (shuffle == ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat_box) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
            // each step.
            RepeatMode repeat = getRepeatMode();

            switch (repeat) {
            case OFF:
                this.setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                this.setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                this.setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service plays this playlist, so playback of another list leaves the play button here.
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if (playing) {
            showPause = this.isPlayingThisPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Re-syncs the seek bar with the service. It always looks the bar up again, disables it unless
     * the service plays this playlist, and when prepared sets max to the duration, the position
     * and both time labels, and schedules progressUpdater if playing. A position or duration of -1
     * shows 0:00; an unprepared service resets progress to 0.
     */
    final void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            if ((audioService == null) || !this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }

            this.seekBar.setEnabled(true);
            if (!audioService.isPrepared()) {
                this.seekBar.setProgress(0);
            } else {
                this.seekBar.setMax(audioService.getDuration());
                // Fills the title only when the title view was dropped, as playTrack and onStop
                // do.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(audioService.getNowPlayingText());
                }

                int seekMillis = audioService.getCurrentPosition();
                if (seekMillis != -1) {
                    this.seekBar.setProgress(seekMillis);
                    this.setCurrentTime(TimeFormatter.format(seekMillis));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00"); //$NON-NLS-1$
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    this.setTotalTime(TimeFormatter.format(duration));
                } else {
                    this.setTotalTime("0:00"); //$NON-NLS-1$
                }

                if(audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            }

            // The seek listener and button state are set on every call that does not return early.
            this.seekBar.setOnSeekBarChangeListener(new SeekListener5(this));
            boolean playing = audioService.isPlaying();
            this.updatePlayPauseButtons(playing);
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

    /**
     * The menu item id is the list position and the group id picks the action; an id of -1 or an
     * unknown group goes to the superclass. Groups 1 to 3 set ringtone, notification and alarm
     * sounds (types 1, 2, 4), 4 shares, 6 opens track info, 11 and 12 download, 13 cancels a
     * download, 14 and 15 play, 16 to 18 pause, stop or clear the play position of the current
     * track, and 19 deletes.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean consumed = true;

        int podcastIndex = menuItem.getItemId();

        if (podcastIndex != -1) {
            // Example: position 3 with listOffset 0 targets playlist index 3.
            int index = this.listOffset + podcastIndex;

            switch (menuItem.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    setRingtone(index, 1);
                }
                break;

            case 2:
                if (notificationEnabled) {
                    setRingtone(index, 2);
                }
                break;

            case 3:
                if (alarmEnabled) {
                    setRingtone(index, 4);
                }
                break;

            case 4:
                if (shareEnabled) {
                    // The share text comes from describeItem; an empty result falls back to
                    // listening_to with the app title.
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String description = this.describeItem(item);
                            if (description.length() == 0) {
                                description =
                                    this.getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain"); //$NON-NLS-1$
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        item.getType().isLiveStream();
                        // Must be set before showDialog, because onPrepareDialog reads pendingItem
                        // to start the fetch.
                        pendingItem = item;
                        this.showDialog(LOADING_DIALOG_ID);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem pi = playlist.getItem(index);

                    // Only downloadable items that are not live streams. A bound cache service is
                    // called directly; otherwise a DOWNLOAD intent is sent with AUTOPLAY true.
                    if ((pi != null) && pi.isDownloadable() && !pi.getType().isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(pi.getUri(), false, true);
                        } else {
                            Intent intent = new Intent("azmah.music.classic.AudioCache.action.DOWNLOAD", //$NON-NLS-1$
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("azmah.music.classic.extra.FROM_URI", pi.getUri()); //$NON-NLS-1$
                            intent.putExtra("azmah.music.classic.extra.AUTOPLAY", true); //$NON-NLS-1$
                            this.startService(intent);
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem pi = playlist.getItem(index);

                    // Same as group 11, but with autoplay false on both paths.
                    if ((pi != null) && pi.isDownloadable() && !pi.getType().isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(pi.getUri(), false, false);
                        } else {
                            Intent intent = new Intent("azmah.music.classic.AudioCache.action.DOWNLOAD", //$NON-NLS-1$
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("azmah.music.classic.extra.FROM_URI", pi.getUri()); //$NON-NLS-1$
                            intent.putExtra("azmah.music.classic.extra.AUTOPLAY", false); //$NON-NLS-1$
                            this.startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs a bound cache service; without one nothing happens.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem pi = playlist.getItem(index);
                    if (pi != null) {
                        cacheService.cancelDownload(pi.getUri());
                    }
                }
                break;

            case 14:
                this.playTrack(index);
                break;

            case 15:
                this.playTrack(index);
                break;

            case 16: //Pause
                if ((audioService != null) && (playlist != null)) {
                    // Only the row that is the service's current track is acted on. The pause
                    // itself acts on whatever the service is playing.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.refreshPlaylist();
                        audioService.setResumePending(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;

            case 17: //Stop
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.refreshPlaylist();
                        audioService.setResumePending(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;

            case 18: //Clear Play Position
                if ((audioService != null) && (playlist != null)) {
                    boolean clear = false;
                    // On the service's current track it also seeks the service to 0; for other
                    // rows only the stored value for the item's URI is reset, which needs a bound
                    // cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.refreshPlaylist();
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemValue(playlist.getItemUri(index), 0);
                        }
                        clear = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemValue(playlist.getItemUri(index), 0);
                            clear = true;
                        }
                    }

                    // The list is redrawn only when something was cleared.
                    if (clear) {
                        BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: //Delete
                if (playlist != null) {
                    AudioItem pi = playlist.getItem(index);

                    if (pi != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(pi.getUri());
                        } else {
                            Intent intent = new Intent("azmah.music.classic.AudioCache.action.DELETE", //$NON-NLS-1$
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("azmah.music.classic.extra.FROM_URI", pi.getUri()); //$NON-NLS-1$
                            this.startService(intent);
                        }
                    }
                }
                break;

            default:
                consumed = super.onContextItemSelected(menuItem);
                break;
            }
        } else {
            consumed = super.onContextItemSelected(menuItem);
        }

        return consumed;
    }

    /**
     * Sets up views and listeners, then decides how the playlist arrives: expandable playlists
     * come from the manager unless it is already busy, others are built straight from the four
     * resource arrays. Binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.audio_list);

        ViewStub footer = (ViewStub) this.findViewById(R.id.music_controls);
        if (footer != null) {
            footer.setLayoutResource(R.layout.music_controls);
            // -1 leaves the inflated layout's own id on the footer view.
            footer.setInflatedId(-1);
            View inflatedFooter = footer.inflate();
            if (inflatedFooter == null) {
                footer.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) inflatedFooter.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        // parseColor throws IllegalArgumentException for an unparsable string; the
                        // default color is then kept.
                        trackTitle.setTextColor(Color.parseColor("#bebebe")); //$NON-NLS-1$
                    } catch (IllegalArgumentException iae) {
                        // ignore
                    }
                }
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        View shuffleBox = this.findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }

        View repeatBox = this.findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }

        // Resolved only once; a value already set is kept.
        if (this.themeId == -1) {
            this.themeId = ActivityHelper.getThemeId(this);
        }

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            ActivityHelper.setupActionBar(actionBar, false, themer.getThemeResource(this, "classic")); //$NON-NLS-1$
            ActivityHelper.applyTheme(this, actionBar, this.themeId);
        }

        ListView listView = this.getListView();
        this.registerForContextMenu(listView);

        this.backgroundImage = (ImageView) this.findViewById(R.id.background_image);
        if (this.backgroundImage != null) {
            ImageLoader.loadImage(this.backgroundImage,
                    this.getResources(), R.drawable.audio66931_background_image);
        }

        boolean fromInfoDialog = false;
        // Restores track info state, the title and the refresh flags; fromInfoDialog is true when
        // the info dialog or its loading step was active.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"); //$NON-NLS-1$
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html"); //$NON-NLS-1$
            String lastBadMessage = "got mLastBad7Html: " + lastBadHtml; //$NON-NLS-1$
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo"); //$NON-NLS-1$
            fromInfoDialog = showingTrackInfo || (pendingItem != null);
            trackTitle = savedInstanceState.getString("TrackInfoTitle"); //$NON-NLS-1$
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum"); //$NON-NLS-1$
            trackArtist = savedInstanceState.getString("TrackInfoArtist"); //$NON-NLS-1$
            trackYear = savedInstanceState.getString("TrackInfoYear"); //$NON-NLS-1$
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast"); //$NON-NLS-1$
            trackDescription = savedInstanceState.getString("TrackInfoDescription"); //$NON-NLS-1$
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0); //$NON-NLS-1$
            statusText = savedInstanceState.getString("StatusText"); //$NON-NLS-1$
            if (statusText != null) {
                this.setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady"); //$NON-NLS-1$
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction"); //$NON-NLS-1$
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable"); //$NON-NLS-1$
        }

        // Cleared so refreshList does not start playback during creation.
        needsRefresh = false;

        // When the manager is idle, an expandable playlist is requested from it, and any other
        // playlist is built and shown at once. When the manager is busy, its later broadcast
        // supplies the playlist, and a running expansion shows the spinner now.
        if (!Audio66931_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio66931_track_types, R.array.Audio66931_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start passes DateUtils.DAY_IN_MILLIS, 86,400,000 ms; returning
                // to track info passes 0.
                loadPlaylist((!showingTrackInfo && !fromInfoDialog) ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                playlist = new PlaylistBuilder(this)
                    .setId("Audio66931/playlist_483263_499528_66931") //$NON-NLS-1$
                    .addTracks(
                        this,
                        R.array.Audio66931_track_files,
                        R.array.Audio66931_track_titles,
                        R.array.Audio66931_track_descriptions,
                        R.array.Audio66931_track_types)
                    .setExpandMode(ExpandMode.AUTOMATIC)
                    .setShuffleMode(getShuffleMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwnerClassName(getClass().getName())
                    .build();

                this.refreshList(listView);
            }
        } else {
            // Only a fresh start recomputes expandability; after recreation the restored flags
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio66931_track_types, R.array.Audio66931_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio66931_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout rootLayout = (LinearLayout) this.findViewById(R.id.contentLayout);
        ActivityTracker.onCreate(this, rootLayout);

        WindowHelper.configureWindow(this);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Item ids carry the list position so onContextItemSelected can recover the index, and group
     * ids select the action. Rows outside the playlist get no extra entries; track info is offered
     * only for rows with an item, and the ringtone entry only on voice-capable devices.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int podcastIndex = info.position;
        int index = this.listOffset + podcastIndex;

        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.getTitle());
            menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && isVoiceCapable()) {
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

    /**
     * Each dialog is built once per id by the managed dialog mechanism; contents that change per
     * showing are filled in onPrepareDialog, which is why the info dialog keeps its inflated view
     * in trackInfoView.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case LOG_DIALOG_ID:
            dialog = DialogFactory.createDefaultDialog(this);
            break;

        case INFO_DIALOG_ID:
            trackInfoView = LayoutInflater.from(this)
                .inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new InfoDialogOk(this))
                .setOnCancelListener(new InfoDialogCancel(this))
                .create();
            break;

        case LOADING_DIALOG_ID: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new ProgressDialogCancel(this));
            break;
        }

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * The share provider gets its intent when the menu is created, so it reflects the track at
     * that moment. The refresh item is kept only while needRefreshAction is set, and a spinner
     * request made before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getSupportMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();

                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml"); //$NON-NLS-1$
                    shareProvider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        menuInflater.inflate(R.menu.default_options_menu, menu);

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    } 

    /**
     * Cancels a running metadata task and clears pendingItem and audioService so later code sees
     * them null; unbinding itself happens in onStop. The background image's drawables are
     * released.
     */
    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();

        AudioService destroyedService = audioService;

        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingItem = null;
        audioService = null;

        if (this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }

    /**
     * Tapping a row plays it; a negative offset position is ignored.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int offsetPosition = this.listOffset + position;

        if (offsetPosition >= 0) {
            this.playTrack(offsetPosition);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * consumed stays false for the shuffle items, so those also fall through to ActivityHelper and
     * the superclass after the mode changes; repeat items count as consumed only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
            consumed = true;
            break;

        case R.id.goto_current_track:
            if (playlist != null) {
                AudioService currentService = audioService;
                // -1 means the service has no current track. Example: current index 7 with offset
                // 0 selects row 7. Any other case shows the no_current_track toast.
                if (isPlayingThisPlaylist() && currentService.getPlaylist().getCurrentIndex() != -1) {
                    getListView().setSelection(currentService.getPlaylist().getCurrentIndex() - listOffset);
                    consumed = true;
                    break;
                }
            }

            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;

        case R.id.share:
            this.startActivity(buildShareIntent());
            consumed = true;
            break;

        case R.id.refresh:
            // The scroll position is saved before expanding, so refreshList can restore it when
            // the expanded playlist arrives.
            this.saveListState();
            this.expandPlaylist();
            consumed = true;
            break;

        case R.id.shuffle_mode_on:
            this.setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                this.setRepeatMode(RepeatMode.OFF, null);
                consumed = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
            break;
        }

        return consumed || ActivityHelper.handleOptionsItemSelected(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();

        this.saveListState();
        this.retainingConfig = false;
    }

    /**
     * Runs before each showing. For the info dialog, each section is shown with its text when
     * non-empty and hidden with its heading and line view otherwise, and an empty title shows
     * track_has_no_title. For the loading dialog, the fetch for pendingItem starts: stream
     * metadata for live streams, an asset loader for bundled files, or a file loader otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == INFO_DIALOG_ID) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if ((this.trackTitle != null) && (this.trackTitle.length() > 0)) {
                        title.setText(this.trackTitle);
                    } else {
                        title.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackArtist != null) && (this.trackArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artist != null) {
                        artist.setText(this.trackArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((this.trackAlbum != null) && (this.trackAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (album != null) {
                        album.setText(this.trackAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((this.trackYear != null) && (this.trackYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (year != null) {
                        year.setText(this.trackYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackShoutcast != null) && (this.trackShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcast != null) {
                        shoutcast.setText(this.trackShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((this.trackDescription != null) && (this.trackDescription.length() > 0)) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (description != null) {
                        description.setText(this.trackDescription);
                        description.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted rather than run now, so the runnable runs after the current
                            // layout work.
                            scrollView.post(new ScrollToEnd(this, scrollView));
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == LOADING_DIALOG_ID) {
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.getType().isLiveStream()) {
                    // A URI equal to lastBadHtml skips the fetch and posts empty metadata instead.
                    if (this.isNewBadHtml(item.getUri())) {
                        pendingItem = item;
                        MetadataCallback266931 callback = new MetadataCallback266931(this, item);
                        MetadataTask2 webTask = new MetadataTask2(callback);
                        this.metadataTask = webTask;
                        webTask.execute(item.getUri());
                    } else {
                        this.postTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback3 callback = new TrackInfoCallback3(this, item);

                    if (item.isAsset()) {
                        MetadataLoader loader = new MetadataLoader(callback);
                        this.metadataTask = loader;

                        try {
                            AssetFileDescriptor[] fds = new AssetFileDescriptor[1];
                            String fileName = item.getUri();
                            String folder = (playlist != null) ? playlist.getFolder() : null;
                            // The asset name gets the playlist folder as a prefix when there is
                            // one; e.g. folder "tracks" and file "a.mp3" open "tracks/a.mp3".
                            if ((folder != null) && !"".equals(folder)) { //$NON-NLS-1$
                                fileName = folder + "/" + fileName; //$NON-NLS-1$
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            fds[0] = afd;
                            loader.execute(fds);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            this.metadataTask = null;
                            this.pendingItem = null;
                            if(handler != null) {
                                handler.post(new FallbackPoster(this, item));
                            }
                        }
                    } else {
                        AudioFileLoader task = new AudioFileLoader(callback);
                        this.metadataTask = task;
                        task.execute(item.getUri());
                    }
                }
            } else {
                // With no pendingItem, an UnableToGetInfoRunnable is posted to the main thread.
                if(handler != null) {
                    handler.post(new UnableToGetInfoRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the modes read from preferences; any repeat mode not
     * listed checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                item = shuffleMenu.findItem((getShuffleMode() == ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                int repeatId = R.id.repeat_mode_off;
                RepeatMode repeat = getRepeatMode();

                switch (repeat) {
                case OFF:
                    repeatId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    repeatId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatId = R.id.repeat_mode_all;
                    break;
                default:
                    repeatId = R.id.repeat_mode_off;
                    break;
                }

                item = repeatMenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For an expandable playlist it re-syncs with the manager on return: an EXPANDED status
     * expands again, SAVED reloads with a one-day max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            ActivityTracker.onRestart();

            PlaylistStatus status = Audio66931_PlaylistManager.getPlaylistStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept until onResume, which applies it to the list view.
        this.listState = savedInstanceState.getParcelable("listState"); //$NON-NLS-1$
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (this.listState != null) {
            this.getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }

        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back, so the keys here must match those there. The info
     * dialog's scroll offset is taken only while it is showing; otherwise the last scrollY is not
     * rewritten.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.listState = this.getListView().onSaveInstanceState();
        outState.putParcelable("listState", this.listState); //$NON-NLS-1$

        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem); //$NON-NLS-1$
        }

        outState.putString("LastBad7Html", this.lastBadHtml); //$NON-NLS-1$
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo); //$NON-NLS-1$

        if (this.showingTrackInfo && (trackInfoView != null)) {
            View scrollViewBox = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewBox != null) {
                this.scrollY = scrollViewBox.getScrollY();
                outState.putInt("TrackInfoScrollY", this.scrollY); //$NON-NLS-1$
            }
        }

        outState.putString("TrackInfoTitle", this.trackTitle); //$NON-NLS-1$
        outState.putString("TrackInfoAlbum", this.trackAlbum); //$NON-NLS-1$
        outState.putString("TrackInfoArtist", this.trackArtist); //$NON-NLS-1$
        outState.putString("TrackInfoYear", this.trackYear); //$NON-NLS-1$
        outState.putString("TrackInfoShoutcast", this.trackShoutcast); //$NON-NLS-1$
        outState.putString("TrackInfoDescription", this.trackDescription); //$NON-NLS-1$

        outState.putBoolean("StartProgressWhenActionReady", progressPending); //$NON-NLS-1$
        outState.putBoolean("NeedRefreshAction", needRefreshAction); //$NON-NLS-1$
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable); //$NON-NLS-1$

        outState.putString("StatusText", this.statusText); //$NON-NLS-1$
    }

    /**
     * Binds the service unless it is bound or a bind is pending, registers the three receivers if
     * they are not already registered, then syncs the seek bar. Broadcasts sent while stopped are
     * not received, since onStop unregisters.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActivityTracker.onStart(this);
        
        ActivityHelper.updateActionBar(this.getSupportActionBar(), themeId);

        this.streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            // BIND_AUTO_CREATE creates the service if needed; bindService delivers the intent to
            // the service's binding code, not to onStartCommand.
            Intent intent = new Intent("azmah.music.classic.audio.action.START", null, this, AudioService.class); //$NON-NLS-1$
            intent.putExtra("azmah.music.classic.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("azmah.music.classic.broadcast.STATE_CHANGED"); //$NON-NLS-1$
            filter.addAction("azmah.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED"); //$NON-NLS-1$
            filter.addAction("azmah.music.classic.broadcast.POSITION_CHANGED"); //$NON-NLS-1$
            filter.addAction("azmah.music.classic.broadcast.TRACK_CHANGED"); //$NON-NLS-1$
            filter.addAction("azmah.music.classic.broadcast.ERROR"); //$NON-NLS-1$
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio66931$AudioServiceReceiver(this);
            if(audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("azmah.music.classic.SetRingtoneService.RINGTONE_SET"); //$NON-NLS-1$
            filter.addAction("azmah.music.classic.SetRingtoneService.ERROR"); //$NON-NLS-1$
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio66931$SetRingtoneReceiver(this);
             if(ringtoneReceiver != null) {
                 this.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("azmah.music.classic.Audio66931.PlaylistManager.broadcast.PLAYLIST_LOADED"); //$NON-NLS-1$
            filter.addAction("azmah.music.classic.Audio66931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); //$NON-NLS-1$
            filter.addAction("azmah.music.classic.Audio66931.PlaylistManager.broadcast.PLAYLIST_SAVED"); //$NON-NLS-1$
            filter.addAction("azmah.music.classic.Audio66931.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); //$NON-NLS-1$
            filter.addAction("azmah.music.classic.Audio66931.PlaylistManager.broadcast.ERROR"); //$NON-NLS-1$
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Audio66931$PlaylistManagerReceiver(this);
            if(playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, filter);
            }
        }

        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then
     * releases the binding and receivers taken in onStart and drops cached views so the next start
     * looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio66931_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }

        // Unbinds when bound or when a bind is still pending. Unbinding also resets serviceStarted,
        // so the next onStart binds again.
        if (serviceBound || serviceStarted) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        // Also clears progressPending, so a stale spinner request is not replayed when the menu is
        // rebuilt.
        this.hideRefreshProgress();

        ActivityTracker.onStop(this);
    }

    /**
     * Makes the activity playlist the manager's current playlist before starting SAVE, using the
     * same file name loadPlaylist reads.
     */
    final void savePlaylist() {
        Intent intent = new Intent("azmah.music.classic.Audio66931.PlaylistManager.action.SAVE", //$NON-NLS-1$
                null, this, Audio66931_PlaylistManager.class);
        intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", "Audio66931_playlist.json"); //$NON-NLS-1$ //$NON-NLS-2$
        Audio66931_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Uses the service's now-playing text unless it equals no_track, plus the item URI when the
     * item has a shareable URI. Without a track it describes the playlist's current item, and if the text
     * is still empty it falls back to the theme name.
     */
    private Intent buildShareIntent() {
        String nowPlaying = ""; //$NON-NLS-1$

        if ((audioService != null) && audioService.isPrepared()) {
            String text = audioService.getNowPlayingText();
            if ((text != null) && (text.length() > 0) && !text.equals(this.getString(R.string.no_track))) {
                nowPlaying = this.getString(R.string.listening_to, text);
            }

            AudioItem item = audioService.getCurrentItem();
            if ((item != null) && item.hasShareableUri()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying = nowPlaying + " "; //$NON-NLS-1$
                }

                nowPlaying = nowPlaying + item.getUri();
            }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            AudioItem item = playlist.getCurrentItem();
            nowPlaying = this.describeItem(item);
        }

        if (nowPlaying.length() == 0) {
            nowPlaying = this.getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain"); //$NON-NLS-1$
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

        return intent;
    }

    /**
     * Before onCreateOptionsMenu creates the refresh item, the request is remembered in
     * progressPending and applied there.
     */
    private void showRefreshProgress() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    final void hideRefreshProgress() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(null);
        }

        progressPending = false;
    }

    /**
     * Ends the pending fetch by clearing the task and pendingItem, then posts an ItemInfoPoster
     * with the item and metadata to the main thread.
     */
    void postTrackInfo(AudioItem item, StreamMetadata info) {
        this.metadataTask = null;
        pendingItem = null;

        if(handler != null) {
            handler.post(new ItemInfoPoster(this, item, info));
        }
    }

    // Fills the track info fields from the item and, for streams, from the server metadata.
    void applyStreamMetadata(AudioItem item, StreamMetadata info) {
        // empty() is compared by reference, so only that exact instance counts as no data.
        // Example: title "Radio" and song "Tune" give "Radio", two line separators, then "Tune".
        if ((info != null) && (info != StreamMetadata.empty())) {
            String lineSeparator = System.getProperty("line.separator"); //$NON-NLS-1$

            if (info.getSongTitle().length() > 0) {
                trackTitle = item.getTitle() + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackTitle = item.getTitle();
            }

            // Five lines: online when the status is non-zero, else offline; current and unique
            // listeners; peak; maximum; bitrate.
            trackShoutcast = new StringBuilder()
                .append((info.getStreamStatus() != 0) ? getString(R.string.metadata_status_online)
                        : getString(R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                        Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners())))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.getPeakListeners())))
                .append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.getMaxListeners())))
                .append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.getBitrate())))
                .toString();
        } else {
            trackTitle = item.getTitle();
            trackShoutcast = ""; //$NON-NLS-1$
        }

        // Artist, album and year are always blanked here, so the info dialog hides those sections
        // for this path.
        trackArtist = ""; //$NON-NLS-1$
        trackAlbum = ""; //$NON-NLS-1$
        trackYear = ""; //$NON-NLS-1$
        trackDescription = item.getDescription();
    }

    /**
     * True only with a bound cache service and a non-empty URI whose cache path exists as a file.
     */
    boolean isCached(String uri) {
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getItemPath(uri)).exists();
    }

    // Hands the given playlist to the audio service, keeping the current track when the
    // service already plays an equivalent playlist.
    final void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service playlist is not the activity playlist itself, the new one is
                // accepted only if it matches; otherwise the service is left untouched.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept only if that slot still holds the item being
                    // played; otherwise the item is looked up in the new playlist by item, then by
                    // URI, giving -1 if absent. Example: service index 4 holds another item while
                    // X plays, and X sits at 2 in the new playlist, so 2 becomes current.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if ((currentIndex == -1) ||
                        !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentIndex = newPlaylist.indexOf(current);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(current.getUri());
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The player state is copied whenever the service has a playlist, including when
                // it is the activity's own instance.
                newPlaylist.setPlayerState(audioService.getPlayerState());
            }

            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService localService = audioService;
    }
}
