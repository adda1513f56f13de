/*
 * Activity that lists one fixed playlist, defined by resource arrays, and drives an AudioService
 * from it. onCreate either asks the playlist manager service to load a saved JSON copy, when the
 * playlist is expandable, or builds the playlist at once. onStart binds the service and registers
 * three broadcast receivers, and onStop saves, unbinds and unregisters them, so those two
 * callbacks must stay paired. Receiver callbacks push service state into the seek bar, time
 * labels, title and play/pause buttons cached in fields here. Shuffle and repeat modes live in
 * shared preferences and are mirrored into both the activity's playlist and the service's.
 */
package app.music.classic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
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

public class Audio66978 extends SherlockListActivity implements View.OnClickListener {
    static boolean sLoggingEnabled = true;
    private static ThemeHelper themeHelper = new ThemeHelper();
    private Audio66978$PlaylistManagerReceiver playlistManagerReceiver;
    MetadataListener trackInfoLoader;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog; it is written to the saved state only while the
     * dialog shows, and restored in onCreate.
     */
    int trackInfoScrollY;
    /**
     * These strings fill the sections of the track info dialog in onPrepareDialog, where a null or
     * empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and persisted in the saved
     * state, so a recreated activity treats the restore as resumed.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task. onDestroy cancels it, and showTrackInfo or an open failure clears it.
     */
    MetadataListener metadataLoadTask;
    /**
     * hasNewMetadata compares a live stream's URL with this value, and an equal value skips the
     * fetch. It survives recreation through the saved state.
     */
    volatile String lastHtml;
    /**
     * True when the track arrays must be expanded through the playlist manager. It enables the
     * save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks bindListAdapter to reconcile with the service; it is cleared after one check and set
     * false in onCreate.
     */
    boolean needsResync;
    private boolean retainingInstance;
    /**
     * List scroll state taken in onSaveInstanceState and kept by onRestoreInstanceState, then
     * applied once in onResume and cleared.
     */
    private Parcelable listState;
    private MenuItem refreshMenuItem;
    /**
     * A spinner was requested before the refresh menu item existed; onCreateOptionsMenu replays
     * the request.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the options menu keeps its refresh item; it survives recreation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Added to a list position to get a playlist index in click, context-menu and go-to-track
     * handling.
     */
    private int listOffset;
    Playlist playlist;
    PlaylistLoader itemFetchTask;
    SeekBar seekBar;
    TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle. The receivers compare it with the no-track string, and it
     * is saved across recreation.
     */
    String statusText;
    /**
     * Null when no service is attached and after onDestroy, so each use checks it or goes through
     * isPlayingPlaylist first.
     */
    AudioService audioService;
    private Audio66978$AudioServiceReceiver audioServiceReceiver;
    boolean connected;
    AudioCacheService audioCacheService;
    private Audio66978$SetRingtoneReceiver ringtoneReceiver;
    /**
     * -1 until onCreate resolves the theme.
     */
    int themeId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * bindRequested stops onStart and playTrackAt from binding twice before the connection
     * reports. onStop unbinds when either flag is set.
     */
    boolean bound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    boolean blinkVisible = false;
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    private ServiceConnection serviceConnection = new AudioServiceConnection6(this);
    private ServiceConnection unusedConnection = new PlaylistServiceConnection2(this);
    /**
     * Drives the blinking time label while playback is paused.
     */
    ProgressIndicator timeBlinker = new ProgressIndicator(new ProgressCallback66978(this));
    /**
     * Posted one second after refreshSeekBar whenever the service is playing.
     */
    Runnable seekUpdater = new SeekUpdateRunnable2(this);

    /**
     * Builds the share text. With a title it gives "title (album, artist, genre)", leaving out
     * empty parts and dropping the brackets when all three are empty. Example: title "Song", album
     * "A", genre "G" gives "Song (A, G)". Without a title only the URI is used, and showsUri() is
     * ignored. A null item or an empty result yields "" rather than the template.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        StringBuilder sbuf = new StringBuilder();
        if (item != null) {
            String title = item.getTitle();
            if (title == null || title.length() <= 0) {
                String filename = item.getUri();
                if (filename != null && filename.length() > 0) {
                    sbuf.append(item.getUri());
                }
            } else {
                sbuf.append(title);
                String album = item.getAlbum();
                String artist = item.getArtist();
                // The third bracketed part comes from getYear, so with title "Song", album "A" and
                // year "1999" the text is "Song (A, 1999)".
                String genre = item.getYear();
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                if (hasAlbum || hasArtist || hasGenre) {
                    sbuf.append(" (");
                    if (hasAlbum) {
                        sbuf.append(album);
                        if (hasArtist) {
                            sbuf.append(", ").append(artist);
                        }
                        if (hasGenre) {
                            sbuf.append(", ").append(genre);
                        }
                    } else if (hasArtist) {
                        sbuf.append(artist);
                        if (hasGenre) {
                            sbuf.append(", ").append(genre);
                        }
                    } else if (hasGenre) {
                        sbuf.append(genre);
                    }
                    sbuf.append(")");
                }
                // The URI is appended after the brackets only for items with a shareable URI,
                // separated by one space.
                if (item.hasShareableUri()) {
                    if (sbuf.length() > 0) {
                        sbuf.append(" ");
                    }
                    sbuf.append(item.getUri());
                }
            }
            nowPlayingText = sbuf.toString();
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the item exists, it
     * is not a live stream, and, for type 1, that the device has telephony. Each failure shows a
     * long toast and stops. On success SetRingtoneService receives the item, the playlist folder
     * and the type.
     */
    private void setRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("azmah.music.classic.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("azmah.music.classic.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                        intent.putExtra("azmah.music.classic.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // Reached only when the playlist is null, because each branch above returns.
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing maxAge in milliseconds:
     * 86400000 for one day, or 0 from onCreate when track info was showing. The playlist manager
     * receiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("azmah.music.classic.Audio66978.PlaylistManager.action.LOAD", null, this, Audio66978_PlaylistManager.class);
        intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", "Audio66978_playlist.json");
        intent.putExtra("azmah.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Attaches the activity playlist to the list. The first call creates the adapter, and later
     * calls swap the playlist into the existing adapter. It then restores the row and offset
     * stored by savePosition. A null listView skips everything, including the resync.
     */
    void bindListAdapter(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio66978));
            } else {
                // Any existing adapter must be a PlaylistAdapter, because another type fails this
                // cast.
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences pref = getPreferences(0);
            if (pref != null) {
                // With nothing stored, the list scrolls to row 0 with offset 0.
                int position = pref.getInt("listIndex", 0);
                int top = pref.getInt("listTop", 0);
                getListView().setSelectionFromTop(position, top);
            }
            // Runs at most once per needsResync request and clears the flag afterwards. It starts
            // track 0 when the service is idle, or when it is paused on a different playlist.
            if (this.needsResync && this.playlist != null && this.audioService != null) {
                boolean inSync = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isIdle() || (this.audioService.isPaused() && !inSync)) {
                    playTrackAt(0);
                }
                this.needsResync = false;
            }
        }
    }

    // Fills the track info fields from the item and, when present, its stream metadata.
    void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        // The empty case is a reference comparison with StreamMetadata.empty(). With a song title,
        // the stream title is joined after two line separators, so item "Radio" and song "Tune"
        // give "Radio", a blank line, then "Tune".
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                this.trackInfoTitle = item.getTitle();
            }
            // Five lines: online or offline by a non-zero stream status, current and unique
            // listeners, peak, maximum, and bitrate.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
                    .toString();
        } else {
            this.trackInfoTitle = item.getTitle();
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked, so onPrepareDialog hides those sections for
        // every item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.getDescription();
    }

    /**
     * Ends a metadata fetch: clears the task and pending markers, then hands the display to the
     * main thread through PostMetadataRunnable.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        this.metadataLoadTask = null;
        this.pendingItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new PostMetadataRunnable(this, item, metadata));
        }
    }

    /**
     * Any mode other than SHUFFLE shows the off icon, and a missing indicator view makes this a
     * no-op.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    return;
                case SHUFFLE:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    return;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    return;
            }
        }
    }

    /**
     * Applies a mode to the activity playlist and to the service's playlist, updates the icon,
     * stores the mode and toasts when a message is given. The service playlist is shuffled only
     * when there is no activity playlist, or when hasSameOrder reports that its order differs from
     * the activity playlist just shuffled.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.setShuffleMode(shuffleMode);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setShuffleMode(shuffleMode);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean doShuffle = true;
                if (this.playlist != null) {
                    doShuffle = !servicePlaylist.hasSameOrder(this.playlist);
                }
                if (doShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // Stored as the enum name. getShuffleMode reads it back with valueOf, so renaming a
        // ShuffleMode constant makes old stored values throw.
        SharedPreferences preferences = getSharedPreferences("azmah.music.classic.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and so stay silent; only indicator taps toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    return;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    return;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    return;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    return;
            }
        }
    }

    /**
     * Mirrors setShuffleMode for repeat, except that the service gets the mode directly rather
     * than through its playlist. The name is stored under REPEAT_MODE for getRepeatMode to read.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getSharedPreferences("azmah.music.classic.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * plays this activity's playlist; otherwise play shows. Both buttons are looked up on first
     * use and cached.
     */
    void updatePlayButtons(boolean playing) {
        boolean podcast = false;
        if (playing && isPlayingPlaylist()) {
            podcast = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (podcast) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (podcast) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a cache service, a non-empty URI and an existing file at the cache path for
     * that URI.
     */
    boolean isCached(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0
                && new File(this.audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * False for null or for a value equal to lastHtml. onPrepareDialog uses it to decide whether a
     * live stream's URL needs a fetch.
     */
    boolean hasNewMetadata(String html) {
        if (html == null || html.equals(this.lastHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Sets the playlist index, gives the service the playlist and sends its play action with
     * TRACK_INDEX. The item is read from the list adapter, so the adapter must already be set and
     * the position must lie within it.
     */
    void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.refreshPlaylist();
            this.audioService.setResumePending(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("azmah.music.classic.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next refreshSeekBar reload the title from
            // the service.
            this.trackTitleView = null;
            // When the activity is not bound yet, it binds with the same intent and returns
            // without refreshing the seek bar.
            if (!this.bound) {
                this.bindRequested = true;
                bindService(intent, this.serviceConnection, 1);
                return;
            }
            refreshSeekBar();
        }
    }

    // Brings the service in line with a newly loaded playlist, keeping its current track where possible.
    void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist, nothing changes.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service holds the activity's current playlist object, the index is left
                // as loaded. Otherwise the service's playlist must match the new one by
                // isSamePlaylist, or the method returns without handing it over.
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The carried index is the service playlist's index when its item still
                    // matches the service's current item. Otherwise the new playlist is searched
                    // for that item, first by item and then by URI, or set to -1 when the service
                    // has no item. Service at 4 with a matching item gives 4.
                    int activeTrack = servicePlaylist.getCurrentIndex();
                    if (activeTrack == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(activeTrack), this.audioService.getCurrentItem())) {
                        AudioItem playerItem = this.audioService.getCurrentItem();
                        if (playerItem != null) {
                            activeTrack = newPlaylist.indexOf(playerItem);
                            if (activeTrack == -1) {
                                activeTrack = newPlaylist.indexOfUri(playerItem.getUri());
                            }
                        } else {
                            activeTrack = -1;
                        }
                    }
                    // An invalid index, including -1, leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(activeTrack)) {
                        newPlaylist.setCurrentIndex(activeTrack);
                    }
                }
                // The player state is copied whenever the service already had a playlist.
                newPlaylist.setPlayerState(this.audioService.getPlayerState());
            }
            // When the service has no playlist, the new one is handed over without any index
            // matching.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.refreshPlaylist();
        }
    }

    /**
     * One Toast is reused, so rapid mode changes replace the message instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Maps 1 to ringtone, 2 to notification and 4 to alarm. 3 and any other value throw
     * IllegalArgumentException, so callers must pass only those three.
     */
    private String getRingtoneLabel(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * Both time setters find their label on first use and cache it, and a missing view makes the
     * call a no-op.
     */
    private void setTotalTime(String totalTime) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(totalTime);
        }
    }

    final void setCurrentTime(String currentTime) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(currentTime);
        }
    }

    /**
     * Builds an empty playlist with the current modes and publishes it as the manager's current
     * playlist. It then asks the manager service to fill it from the four track arrays and save
     * the result, and shows the spinner until a receiver hides it. If the builder returns null, a
     * toast is shown and the list binds whatever playlist the activity already has.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("azmah.music.classic.Audio66978.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio66978_PlaylistManager.class);
        String playlistPath = "Audio66978/playlist_483263_499528_66978";
        ExpandMode loadMode = ExpandMode.AUTOMATIC;
        Playlist expandedPlaylist = new PlaylistBuilder(this).setId(playlistPath).setExpandMode(loadMode).setShuffleMode(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwnerClassName(getClass().getName()).build();
        if (expandedPlaylist != null) {
            Audio66978_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
            intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio66978_track_files);
            intent.putExtra("azmah.music.classic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio66978_track_titles);
            intent.putExtra("azmah.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio66978_track_descriptions);
            intent.putExtra("azmah.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio66978_track_types);
            intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", "Audio66978_playlist.json");
            intent.putExtra("azmah.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
            return;
        }
        Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
        bindListAdapter(getListView());
    }

    /**
     * statusText is recorded even when no title view exists, so it is still saved and compared
     * later.
     */
    final void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Reads the stored name, defaulting to OFF, and valueOf throws on a name RepeatMode lacks. The
     * fallbacks to the playlist, the service or OFF run only when no preferences object is
     * returned.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences pref = getSharedPreferences("azmah.music.classic.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            repeatMode = RepeatMode.valueOf(pref.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.getRepeatMode();
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    final ShuffleMode getShuffleMode() {
        ShuffleMode playlistMode = null;
        SharedPreferences pref = getSharedPreferences("azmah.music.classic.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            playlistMode = ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.getShuffleMode();
            } else if (this.audioService != null) {
                playlistMode = this.audioService.getShuffleMode();
            } else {
                playlistMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Stores the first visible row and its pixel offset for bindListAdapter, so row 12 scrolled 30
     * px past the top saves 12 and -30. It also stores the playlist's player state and index.
     * These go to the activity's own preferences, apart from the shared mode file.
     */
    private void savePosition() {
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = v == null ? 0 : v.getTop();
        SharedPreferences pref = getPreferences(0);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.getPlayerState().name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when a service is attached and isSamePlaylist matches the activity playlist
     * against the service's. Receivers and buttons use it to ignore playback of another playlist.
     */
    final boolean isPlayingPlaylist() {
        if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * Needs the time label already looked up; otherwise the blinker is left running.
     */
    void stopTimeBlinking() {
        if (this.timeBlinker != null && this.timeCurrentView != null) {
            this.timeBlinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counts as true when no TelephonyManager is returned, otherwise true for any non-zero phone
     * type.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService("phone");
        return manager == null || manager.getPhoneType() != 0;
    }

    /**
     * Before the service is prepared, it describes the playlist's current item through
     * buildNowPlayingText. Once prepared, it uses the service's now-playing text, unless that is
     * the no-track string, plus the current item's shareable URI. An empty result falls back to
     * listening_to filled with the app title.
     */
    private Intent createShareIntent() {
        String headerText = "";
        if (this.audioService == null || !this.audioService.isPrepared()) {
            if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                headerText = buildNowPlayingText(this.playlist.getCurrentItem());
            }
        } else {
            String trackTitle = this.audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                headerText = getString(R.string.listening_to, trackTitle);
            }
            AudioItem item = this.audioService.getCurrentItem();
            if (item != null && item.hasShareableUri()) {
                if (headerText.length() > 0) {
                    headerText = headerText + " ";
                }
                headerText = headerText + item.getUri();
            }
        }
        if (headerText.length() == 0) {
            headerText = getString(R.string.listening_to, ActivityHelper.getAppTitle(this, this.themeId));
        }
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", headerText);
        return intent;
    }

    /**
     * The spinner needs the refresh menu item. Before the menu is built, the request is remembered
     * for onCreateOptionsMenu to replay.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.refreshProgressPending = false;
            return;
        }
        this.refreshProgressPending = true;
    }

    /**
     * Zeros the bar and the time without disabling the bar; a Stopped broadcast calls it.
     */
    void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Also clears any pending request, so a later menu build shows no spinner.
     */
    final void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView((View) null);
        }
        this.refreshProgressPending = false;
    }

    /**
     * The bar is disabled when there is no service or the service plays another playlist. When the
     * service is prepared, max is the duration and progress is the position, both shown as text
     * with -1 read as 0:00. While playing, seekUpdater is posted after 1000 ms. Enabled paths also
     * install the change listener and update the buttons.
     */
    final void refreshSeekBar() {
        // The view is looked up again each time, because onStop clears the cached reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is loaded only when no title view is cached, for example after
                // playTrackAt or onStop dropped it.
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int trackPosition = this.audioService.getCurrentPosition();
                if (trackPosition != -1) {
                    this.seekBar.setProgress(trackPosition);
                    setCurrentTime(TimeFormatter.format(trackPosition));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int trackDuration = this.audioService.getDuration();
                if (trackDuration != -1) {
                    setTotalTime(TimeFormatter.format(trackDuration));
                } else {
                    setTotalTime("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.seekUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekChangeListener2(this));
            updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Publishes the activity playlist as the manager's current playlist and asks the manager to
     * save it to the JSON file.
     */
    final void savePlaylist() {
        Intent intent = new Intent("azmah.music.classic.Audio66978.PlaylistManager.action.SAVE", null, this, Audio66978_PlaylistManager.class);
        intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", "Audio66978_playlist.json");
        Audio66978_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    void startTimeBlinking() {
        if (this.timeBlinker != null) {
            this.timeBlinker.start();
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
     * Handles the transport buttons and the two mode indicator boxes; a null view or an unknown id
     * does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Play gives the service this playlist and starts at its current index, or at
                    // 0 without a playlist.
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.refreshPlaylist();
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("azmah.music.classic.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("azmah.music.classic.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        return;
                    }
                    return;
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.prev:
                    // When the service plays this playlist, the step goes to the service.
                    // Otherwise only the activity playlist's index moves and the rows are redrawn,
                    // with no playback started.
                    if (isPlayingPlaylist()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.next(AdvanceReason.MANUAL);
                        BaseAdapter nextAdapter = (BaseAdapter) getListAdapter();
                        if (nextAdapter != null) {
                            nextAdapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.indicator_shuffle_box:
                    // A shuffle tap toggles between sequential and shuffle, based on the stored
                    // mode.
                    if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.indicator_repeat_box:
                    // Repeat taps cycle from off to one track, to all tracks, then back to off.
                    switch (getRepeatMode()) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
            }
        }
    }

    /**
     * Each menu item carries the list position as its item id and the action as its group id, and
     * listOffset turns the position into a playlist index. Groups 1, 2 and 3 set ringtone types 1,
     * 2 and 4, 4 shares and 6 opens track info. Groups 11 to 19 download, cancel, play, pause,
     * stop, rewind or delete.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = true;
        int position = item.getItemId();
        // An item id of -1 carries no position and goes to the superclass.
        if (position != -1) {
            int trackIndex = this.listOffset + position;
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        setRingtone(trackIndex, 1);
                        break;
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        setRingtone(trackIndex, 2);
                        break;
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        setRingtone(trackIndex, 4);
                        break;
                    }
                    break;
                case 4:
                    if (this.shareContextEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem trackItem = this.playlist.getItem(trackIndex);
                            if (trackItem != null) {
                                String text = buildNowPlayingText(trackItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ActivityHelper.getAppTitle(this, this.themeId));
                                }
                                Intent shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                                intent = shareIntent;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            break;
                        }
                    }
                    break;
                // pendingItem is read by onPrepareDialog for dialog 3, which starts the metadata
                // fetch.
                case 6:
                    if (this.playlist != null) {
                        AudioItem infoItem = this.playlist.getItem(trackIndex);
                        if (infoItem != null) {
                            infoItem.getType().isLiveStream();
                            this.pendingItem = infoItem;
                            showDialog(3);
                            break;
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(trackIndex);
                        // Live streams and items that can't be downloaded are skipped. With a
                        // cache service the download is requested directly; otherwise the cache
                        // service is started with an intent, and AUTOPLAY is true here and false
                        // in group 12.
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.getType().isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(downloadItem.getUri(), false, true);
                                break;
                            }
                            Intent downloadIntent = new Intent("azmah.music.classic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("azmah.music.classic.extra.FROM_URI", downloadItem.getUri());
                            downloadIntent.putExtra("azmah.music.classic.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(trackIndex);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.getType().isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(downloadItem.getUri(), false, false);
                                break;
                            }
                            Intent downloadIntent = new Intent("azmah.music.classic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("azmah.music.classic.extra.FROM_URI", downloadItem.getUri());
                            downloadIntent.putExtra("azmah.music.classic.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem stopItem = this.playlist.getItem(trackIndex);
                        if (stopItem != null) {
                            this.audioCacheService.cancelDownload(stopItem.getUri());
                            break;
                        }
                    }
                    break;
                case 14:
                    playTrackAt(trackIndex);
                    break;
                case 15:
                    playTrackAt(trackIndex);
                    break;
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        boolean serviceUpdated = false;
                        boolean matchingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        // Pause acts only on the current track of the playlist the service is
                        // playing, and other rows are ignored; group 17 does the same for stop.
                        if (matchingPlaylist && this.playlist.isCurrentIndex(trackIndex)) {
                            serviceUpdated = true;
                        }
                        if (serviceUpdated) {
                            this.audioService.refreshPlaylist();
                            this.audioService.setResumePending(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean serviceUpdated = false;
                        boolean matchingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        if (matchingPlaylist && this.playlist.isCurrentIndex(trackIndex)) {
                            serviceUpdated = true;
                        }
                        if (serviceUpdated) {
                            this.audioService.refreshPlaylist();
                            this.audioService.setResumePending(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean needListUpdate = false;
                        boolean serviceUpdated = false;
                        boolean matchingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        if (matchingPlaylist && this.playlist.isCurrentIndex(trackIndex)) {
                            serviceUpdated = true;
                        }
                        // On the current track the service also seeks to 0. In both paths the
                        // cache value for the track's URI is set to 0 when a cache service exists,
                        // and the rows are redrawn.
                        if (serviceUpdated) {
                            this.audioService.refreshPlaylist();
                            this.audioService.setResumePending(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemValue(this.playlist.getItemUri(trackIndex), 0);
                            }
                            needListUpdate = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemValue(this.playlist.getItemUri(trackIndex), 0);
                            needListUpdate = true;
                        }
                        if (needListUpdate) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem deleteItem = this.playlist.getItem(trackIndex);
                        if (deleteItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(deleteItem.getUri());
                                break;
                            }
                            Intent deleteIntent = new Intent("azmah.music.classic.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("azmah.music.classic.extra.FROM_URI", deleteItem.getUri());
                            startService(deleteIntent);
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass, whose answer is returned.
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Sets up the layout, controls, theme and list, restores saved track-info state, then obtains
     * the playlist. With no manager work running, an expandable playlist is requested from the
     * saved file, and a fixed one is built from resources and bound at once. While the manager
     * works, only the flags and the spinner are restored, and the receiver installs the playlist
     * later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 lets the inflated controls keep their own layout id.
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            } else {
                TextView titleText = (TextView) inflated.findViewById(R.id.track_title);
                if (titleText != null) {
                    try {
                        // parseColor throws IllegalArgumentException on a bad string, and the
                        // default color then stays.
                        titleText.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        View singlePane = findViewById(R.id.indicator_shuffle_box);
        if (singlePane != null) {
            View view = singlePane;
            view.setOnClickListener(this);
        }
        View v = findViewById(R.id.indicator_repeat_box);
        if (v != null) {
            v.setOnClickListener(this);
        }
        if (this.themeId == -1) {
            this.themeId = ActivityHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActivityHelper.setupActionBar(actionBar, false, themeHelper.getThemeResource(this, "classic"));
            ActivityHelper.applyTheme(this, actionBar, this.themeId);
        }
        ListView listView = getListView();
        registerForContextMenu(listView);
        this.backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (this.backgroundImage != null) {
            ImageLoader.loadImage(this.backgroundImage, getResources(), R.drawable.audio66978_background_image);
        }
        // Marks a restore with track info showing or being fetched, which forces a zero max age
        // below.
        boolean resumed = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            resumed = this.showingTrackInfo;
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            String restoredHtmlMessage = "got mLastBad7Html: " + this.lastHtml;
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                resumed = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.needsResync = false;
        if (!Audio66978_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio66978_track_types, R.array.Audio66978_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // One day in milliseconds: 24 × 60 × 60 × 1000.
                long maxAge = 86400000L;
                if (this.showingTrackInfo || resumed) {
                    maxAge = 0L;
                }
                requestPlaylistLoad(maxAge);
            } else {
                String playlistPath = "Audio66978/playlist_483263_499528_66978";
                ExpandMode loadMode = ExpandMode.AUTOMATIC;
                this.playlist = new PlaylistBuilder(this).setId(playlistPath).addTracks(this, R.array.Audio66978_track_files, R.array.Audio66978_track_titles, R.array.Audio66978_track_descriptions, R.array.Audio66978_track_types).setExpandMode(loadMode).setShuffleMode(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwnerClassName(getClass().getName()).build();
                bindListAdapter(listView);
            }
        } else {
            // A fresh start while the manager works recomputes the flags, and a restore keeps the
            // saved ones.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio66978_track_types, R.array.Audio66978_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio66978_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(3);
        ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        WindowHelper.configureWindow(this);
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    /**
     * Item ids hold the raw list position, and onContextItemSelected adds listOffset again. Group
     * 3 is the alarm entry, which becomes ringtone type 4, and the ringtone entry needs telephony.
     * A null item still offers the other entries under a generic title, but no info entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position + this.listOffset;
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem trackItem = this.playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareContextEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 2 shows trackInfoView, which onPrepareDialog fills. Dialog 3 is the spinner shown
     * while metadata loads. Dialog 0 comes from DialogFactory.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0:
                return DialogFactory.createDefaultDialog(this);
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new OkClickListener(this)).setOnCancelListener(new InfoCancelListener66978(this)).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new ProgressCancelListener5(this));
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share provider gets its intent only when the menu is built, so it describes the track
     * playing at that moment.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) item.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        menuInflater.inflate(R.menu.default_options_menu, menu);
        // Keeping the refresh item lets showRefreshProgress swap in a spinner, and a pending
        // request is replayed now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any metadata task and drops the service reference, the pending item and the
     * background drawables.
     */
    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        AudioService service = this.audioService;
        if (this.metadataLoadTask != null) {
            this.metadataLoadTask.cancel(true);
            this.metadataLoadTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        if (this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }

    /**
     * A row tap plays that track, and a negative index is ignored.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int trackIndex = this.listOffset + position;
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Repeat items need a playlist; without one they fall through to ActivityHelper and the
     * superclass. Shuffle items apply their mode yet report not handled, so they also pass on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem itemId) {
        boolean handled;
        switch (itemId.getItemId()) {
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                if (this.playlist != null) {
                    AudioService service = this.audioService;
                    // The service's index is converted back to a list position by subtracting
                    // listOffset.
                    if (isPlayingPlaylist() && service.getPlaylist().getCurrentIndex() != -1) {
                        getListView().setSelection(service.getPlaylist().getCurrentIndex() - this.listOffset);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so bindListAdapter can restore it after the
                // rebuild.
                savePosition();
                expandPlaylist();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        if (ActivityHelper.handleOptionsItemSelected(this, itemId)) {
            return true;
        }
        return super.onOptionsItemSelected(itemId);
    }

    /**
     * The scroll position and player state are saved on every pause.
     */
    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        savePosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, each field fills its section, and a null or empty field hides its heading,
     * rule and text. For dialog 3, the metadata fetch for pendingItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleView.setText(this.trackInfoTitle);
                    }
                }
                View artistHead = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistHr = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHead != null) {
                        artistHead.setVisibility(View.GONE);
                    }
                    if (artistHr != null) {
                        artistHr.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHead != null) {
                        artistHead.setVisibility(View.VISIBLE);
                    }
                    if (artistHr != null) {
                        artistHr.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHead = this.trackInfoView.findViewById(R.id.album_heading);
                View albumHr = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHead != null) {
                        albumHead.setVisibility(View.GONE);
                    }
                    if (albumHr != null) {
                        albumHr.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHead != null) {
                        albumHead.setVisibility(View.VISIBLE);
                    }
                    if (albumHr != null) {
                        albumHr.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHead = this.trackInfoView.findViewById(R.id.year_heading);
                View yearHr = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHead != null) {
                        yearHead.setVisibility(View.GONE);
                    }
                    if (yearHr != null) {
                        yearHr.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHead != null) {
                        yearHead.setVisibility(View.VISIBLE);
                    }
                    if (yearHr != null) {
                        yearHr.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View scHead = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View scHr = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView scText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (scHead != null) {
                        scHead.setVisibility(View.GONE);
                    }
                    if (scHr != null) {
                        scHr.setVisibility(View.GONE);
                    }
                    if (scText != null) {
                        scText.setVisibility(View.GONE);
                    }
                } else {
                    if (scHead != null) {
                        scHead.setVisibility(View.VISIBLE);
                    }
                    if (scHr != null) {
                        scHr.setVisibility(View.VISIBLE);
                    }
                    if (scText != null) {
                        scText.setText(this.trackInfoShoutcast);
                        scText.setVisibility(View.VISIBLE);
                    }
                }
                View descHead = this.trackInfoView.findViewById(R.id.description_heading);
                View descHr = this.trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descHead != null) {
                        descHead.setVisibility(View.GONE);
                    }
                    if (descHr != null) {
                        descHr.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (descHead != null) {
                    descHead.setVisibility(View.VISIBLE);
                }
                if (descHr != null) {
                    descHr.setVisibility(View.VISIBLE);
                }
                if (descText != null) {
                    descText.setText(this.trackInfoDescription);
                    descText.setVisibility(View.VISIBLE);
                    // ScrollToEndRunnable is posted, so it runs after the description has been
                    // laid out.
                    ScrollView sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null) {
                        sv.post(new ScrollToEndRunnable(this, sv));
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = this.pendingItem;
            if (item != null) {
                // A live stream fetches metadata from its URL only when hasNewMetadata reports a
                // change; otherwise empty metadata is shown at once.
                boolean live = item.getType().isLiveStream();
                if (live) {
                    String url = item.getUri();
                    if (hasNewMetadata(url)) {
                        this.pendingItem = item;
                        UrlMetadataCallback2 urlCallback = new UrlMetadataCallback2(this, item);
                        MetadataTask2 metadataTask = new MetadataTask2(urlCallback);
                        this.metadataLoadTask = metadataTask;
                        metadataTask.execute(new String[]{url});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                MetadataCallback5 metadataCallback = new MetadataCallback5(this, item);
                // Assets are opened by file descriptor under the playlist folder when one is set,
                // so folder "audio" and URI "a.mp3" give "audio/a.mp3". An IOException clears the
                // fetch markers and posts an error. Other items are read by URI.
                boolean builtIn = item.isAsset();
                if (builtIn) {
                    MetadataLoader metadataLoader = new MetadataLoader(metadataCallback);
                    this.metadataLoadTask = metadataLoader;
                    try {
                        String filepath = item.getUri();
                        String audioFolder = this.playlist != null ? this.playlist.getFolder() : null;
                        if (!(audioFolder == null || "".equals(audioFolder))) {
                            filepath = audioFolder + "/" + filepath;
                        }
                        metadataLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(filepath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataLoadTask = null;
                        this.pendingItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new IoErrorRunnable2(this, item));
                            return;
                        }
                        return;
                    }
                } else {
                    AudioFileLoader fileMetadataTask = new AudioFileLoader(metadataCallback);
                    this.metadataLoadTask = fileMetadataTask;
                    fileMetadataTask.execute(new String[]{item.getUri()});
                    return;
                }
            } else if (this.mainHandler != null) {
                this.mainHandler.post(new UnableToGetInfoRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem submenuItem = submenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                int groupItem = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        groupItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        groupItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        groupItem = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatSubmenuItem = repeatSubmenu.findItem(groupItem);
                if (repeatSubmenuItem != null) {
                    repeatSubmenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For an expandable playlist, acts on work the manager finished while the activity was
     * stopped: an EXPANDED status expands again, and a SAVED status reloads with a one-day max
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus status = Audio66978_PlaylistManager.getPlaylistStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * The list state is kept for onResume, which applies it once.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.listState != null) {
            getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }
        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. pendingItem is written only when set, and its
     * presence makes onCreate treat the restore as resumed.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", this.listState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                // The dialog's scroll offset is written only while track info shows.
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the service unless a bind is pending or done, and registers any of the three receivers
     * not yet registered; onStop unregisters each one. Binding is asynchronous, so audioService
     * may still be null at refreshSeekBar and the bar then stays disabled.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);
        ActivityHelper.updateActionBar(getSupportActionBar(), this.themeId);
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.bound && !this.bindRequested) {
            this.bindRequested = true;
            Intent startIntent = new Intent("azmah.music.classic.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("azmah.music.classic.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.serviceConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("azmah.music.classic.broadcast.STATE_CHANGED");
            filter.addAction("azmah.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("azmah.music.classic.broadcast.POSITION_CHANGED");
            filter.addAction("azmah.music.classic.broadcast.TRACK_CHANGED");
            filter.addAction("azmah.music.classic.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio66978$AudioServiceReceiver(this);
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("azmah.music.classic.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("azmah.music.classic.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio66978$SetRingtoneReceiver(this);
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("azmah.music.classic.Audio66978.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("azmah.music.classic.Audio66978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("azmah.music.classic.Audio66978.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("azmah.music.classic.Audio66978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("azmah.music.classic.Audio66978.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio66978$PlaylistManagerReceiver(this);
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        refreshSeekBar();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. Cached seek bar and title views are dropped, so refreshSeekBar looks them up
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio66978_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }
        // Unbinding resets both flags, so the next onStart binds again.
        if (this.bound || this.bindRequested) {
            unbindService(this.serviceConnection);
            this.bound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = this.audioService;
    }
}
