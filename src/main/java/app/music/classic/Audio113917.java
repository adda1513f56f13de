/*
 * Runs a playlist screen that lists tracks, controls a bound playback service and shows a
 * track-info dialog. onCreate either builds the playlist in memory from resource arrays or asks
 * the playlist-manager service to load or expand it. The manager answers by broadcast to
 * PlaylistManagerReceiver, which installs the playlist, hands it to the service and binds the
 * list. onStart binds the service and registers three receivers, and onStop undoes all of it, so
 * broadcasts update the screen only between those calls. Shuffle and repeat modes are stored in
 * shared preferences and read back on each use. Track-info fields filled for the dialog survive
 * recreation through the saved bundle.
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

// Audio Player
public class Audio113917 extends SherlockListActivity implements View.OnClickListener {
    // Dialogs
    private static final int DIALOG_CONFIRM = 0;
    /**
     * Dialog ids for showDialog. DIALOG_TRACKINFO shows the collected track-info fields.
     * DIALOG_DOWNLOAD_TRACKINFO is the progress dialog whose onPrepareDialog starts fetching them.
     * DIALOG_CONFIRM builds the default dialog.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_DOWNLOAD_TRACKINFO = 3;

    // Music stuff
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Loaded in onCreate; onDestroy clears both its drawables and drops the reference.
     */
    private ImageView backgroundImage;
    /**
     * Used for every bind and unbind of the playback service: onStart and playTrack bind with it,
     * and onStop unbinds it.
     */
    private ServiceConnection audioConnection = new PlaybackConnection(this);
    private ServiceConnection cacheConnection = new CacheConnection(this);
    /**
     * Looked up lazily and kept; updatePlayPauseButtons makes exactly one of play and pause
     * visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Package-private so the receivers can move it. onStop nulls it, and updateSeekBar looks it up
     * again on every call.
     */
    SeekBar seekBar;
    /**
     * Found lazily by setCurrentTime; stopTimeBlinking does nothing while it is still null.
     */
    TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Nulled by playTrack and onStop. updateSeekBar takes null as a sign that the title must be
     * reloaded from the service, and setTrackTitle then finds the view again.
     */
    private TextView trackTitleView;
    /**
     * A single toast, created by showToast on first use and reused afterwards.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It is saved as
     * StatusText and compared with no_track by the service receiver.
     */
    String statusText;
    /**
     * List scroll state captured in onSaveInstanceState and read back by onRestoreInstanceState.
     * onResume applies it once and then clears it.
     */
    private Parcelable listState;
    /**
     * The connected playback service, null before a connection provides it and after onDestroy.
     * Callers test it directly or through isPlayingThisPlaylist.
     */
    AudioService audioService;
    /**
     * When null, download and delete requests go out as intents to AudioCacheService instead of
     * direct calls, and isCached returns false.
     */
    AudioCacheService cacheService;
    /**
     * The playlist this screen lists. It may be a different object from the service's playlist;
     * isSamePlaylist decides whether the two count as the same.
     */
    Playlist playlist;
    PlaylistLoader playlistLoadTask;
    boolean cacheBound;
    /**
     * True while the audio connection is bound; onStop unbinds when this or bindRequested is set.
     */
    boolean serviceBound = false;
    /**
     * Set whenever bindService is issued here. Together with serviceBound it stops onStart from
     * binding again and tells onStop to unbind.
     */
    private boolean bindRequested = false;
    /**
     * Added to list positions to get playlist indexes and subtracted again when scrolling to the
     * current track; list position 2 with offset 0 is playlist index 2.
     */
    private int listOffset;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the context menu and
     * the share action provider; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareProviderEnabled = true;
    /**
     * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * honours it, and hideRefreshProgress clears it.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved in
     * the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track arrays describe a playlist the manager can expand. It chooses between
     * manager loading and an in-memory playlist in onCreate, and it gates the reload in onRestart
     * and the save in onStop.
     */
    private boolean playlistExpandable;
    boolean blinkVisible = false;
    /**
     * -1 means not yet resolved; onCreate fetches it once, and it is used for the action bar and
     * for the app title in shared text.
     */
    int themeId = -1;
    /**
     * When true, the next bindListAdapter that has a playlist and a connected service starts track
     * 0 if the service is idle or busy with another playlist, then clears the flag. onCreate
     * resets it to false.
     */
    boolean needsListSync;
    private Audio113917$PlaylistManagerReceiver playlistReceiver;
    private Audio113917$SetRingtoneReceiver setRingtoneReceiver;
    private Audio113917$AudioServiceReceiver audioServiceReceiver;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();
    /**
     * Track-info dialog contents and scroll offset. onSaveInstanceState stores each one under a
     * matching key and onCreate restores it, so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It is saved as GettingTrackInfo so a recreated
     * activity knows a fetch was pending; applyTrackInfo and onDestroy clear it.
     */
    AudioItem pendingItem;
    /**
     * Cancelled and cleared in onStop when set.
     */
    private AudioPlayerCacheTask infoTask;
    /**
     * The metadata task running for the dialog. onPrepareDialog sets it, applyTrackInfo clears it,
     * and onDestroy cancels it.
     */
    MetadataListener infoTaskRunning;
    private View trackInfoView;
    /**
     * Whether the track-info dialog is up. It is saved and restored, and when set it makes
     * onCreate pass a max age of 0 to loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * Display rotation, recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * isDifferentHtml compares live-stream uris with this value, which is saved in the bundle.
     * Being volatile, a write from any thread is seen by the next read on another.
     */
    volatile String lastBad7Html;

    // Menu items
    private MenuItem refreshMenuItem;

    // Activity
    private boolean configChanging;
    /**
     * Shared by all instances; onCreate uses it to pick the action bar theme resource.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();
    static boolean showTitles = true;

    /**
     * Starts the manager's LOAD action for the playlist's json file, passing maxAge as
     * MAX_AGE_MILLISECS; callers pass 86400000 (24 hours) or 0. The result arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to the playlist receiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("azmah.music.classic.Audio113917.PlaylistManager.action.LOAD", null, this,
                Audio113917_PlaylistManager.class);
        intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", "Audio113917_playlist.json");
        intent.putExtra("azmah.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds "title (artist, album, year)", leaving out blank parts, then appends the location
     * when the item includes it. Example: title "Song", artist "A", no album and year "1999" give
     * "Song (A, 1999)". With no title, only the location is used, without parentheses. Non-empty
     * text is put into the listening_to text; a null item or empty text gives "".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String string;
        if (audioItem != null) {
            string = audioItem.getTitle();
            // Without a title the uri alone is used, with no parentheses and no second copy of the
            // uri; with no uri either, the result is "".
            if (string == null || string.length() <= 0) {
                String location = audioItem.getUri();
                if (location == null || location.length() <= 0) {
                    string = "";
                } else {
                    string = audioItem.getUri();
                }
            } else {
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parts join with ", " in the order artist, album, year; title "Song" with
                // only album "B" gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    string = string + " (";
                    if (hasArtist) {
                        string = string + artist;
                        if (hasAlbum) {
                            string = string + ", " + album;
                        }
                        if (hasYear) {
                            string = string + ", " + year;
                        }
                    } else if (hasAlbum) {
                        string = string + album;
                        if (hasYear) {
                            string = string + ", " + year;
                        }
                    } else if (hasYear) {
                        string = string + year;
                    }
                    string = string + ")";
                }
                // A shareable uri follows after one space, for example "Song (A, 1999)" then a
                // space and the uri.
                if (audioItem.hasShareableUri()) {
                    if (string.length() > 0) {
                        string = string + " ";
                    }
                    string = string + audioItem.getUri();
                }
            }
        } else {
            string = "";
        }
        // Non-empty text becomes the argument of the listening_to format; an empty result is
        // passed back as "".
        return string.length() > 0 ? getString(R.string.listening_to, string) : "";
    }

    /**
     * Sends the item, the playlist folder and the type to SetRingtoneService once these checks
     * pass in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony for type 1. Each failed check shows a long toast instead. ringtoneType is 1, 2 or
     * 4 as onContextItemSelected passes it. getRingtoneTypeName is reached only for the storage
     * and live-stream messages.
     */
    private void setRingtone(int i, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                // An out-of-range index becomes null and reports
                // error_could_not_get_selected_item.
                AudioItem item = this.playlist.isValidIndex(i) ? this.playlist.getItem(i) : null;
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("azmah.music.classic.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("azmah.music.classic.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                        intent.putExtra("azmah.music.classic.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates the PlaylistAdapter the first time and afterwards only swaps its playlist, so the
     * list keeps one adapter. Nothing happens when listView is null.
     */
    void bindListAdapter(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio113917));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            // Restores the scroll position written by savePosition; with nothing stored the list
            // goes to row 0 at offset 0.
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                int top = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
            // One-shot sync: track 0 starts when the service is idle or active on a different
            // playlist. If the service already plays this playlist, nothing starts.
            if (this.needsListSync && this.playlist != null && this.audioService != null) {
                boolean isServicePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isIdle() || (this.audioService.isActive() && !isServicePlaylist)) {
                    playTrack(0);
                }
                this.needsListSync = false;
            }
        }
    }

    /**
     * Fills the track-info fields for a live stream. When a current song is reported, the title
     * gets it after a blank line. The second block lists status, listeners, peak, maximum and
     * bitrate, one per line. Null, or the shared empty() instance compared by identity, gives the
     * item title and an empty block.
     */
    void applyStreamMetadata(AudioItem audioItem, StreamMetadata streamMetadata) {
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
            String property = System.getProperty("line.separator");
            if (streamMetadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.getTitle() + property + property + streamMetadata.getSongTitle();
            } else {
                this.trackInfoTitle = audioItem.getTitle();
            }
            this.trackInfoShoutcast = new StringBuilder()
                    .append(streamMetadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(streamMetadata.getCurrentListeners()), Integer.valueOf(streamMetadata.getUniqueListeners()))).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(streamMetadata.getPeakListeners()))).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(streamMetadata.getMaxListeners()))).append(property)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamMetadata.getBitrate())))
                    .toString();
        } else {
            this.trackInfoTitle = audioItem.getTitle();
            this.trackInfoShoutcast = "";
        }
        // Cleared so that onPrepareDialog hides the artist, album and year rows; the description
        // still comes from the item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.getDescription();
    }

    /**
     * Marks the fetch finished by clearing the running task and the pending item. It then posts
     * ItemPlayTask with the item and metadata to the handler, so the follow-up runs on the main
     * thread after the caller returns.
     */
    void applyTrackInfo(AudioItem audioItem, StreamMetadata streamMetadata) {
        this.infoTaskRunning = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new ItemPlayTask(this, audioItem, streamMetadata));
        }
    }

    /**
     * Maps the mode to the shuffle indicator drawable; every mode other than SHUFFLE shows the off
     * icon, and nothing happens when the layout has no indicator.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    return;
                case SHUFFLE:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's playlist, updates the
     * icon and stores the mode name under PLAYLIST_MODE. A null or empty message shows no toast.
     */
    private void setPlaylistMode(ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist;
        if (this.playlist != null) {
            this.playlist.setShuffleMode(shuffleMode);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.setShuffleMode(shuffleMode);
            // The service's playlist is reshuffled only when its order differs from the local
            // playlist's, or when there is no local playlist.
            if (shuffleMode == ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences("azmah.music.classic.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes before returning, so the next getPlaylistMode sees the new name.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF, ONE_TRACK and ALL_TRACKS each have an icon; anything else shows the off icon.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    return;
            }
        }
    }

    /**
     * Unlike shuffle, repeat goes to the service itself rather than to its playlist, and also to
     * the local playlist, the icon and REPEAT_MODE in preferences.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("azmah.music.classic.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing and while the service plays this playlist; in every other
        // case play shows. So updateSeekBar leaves play visible when another playlist is playing.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty location and an existing file at the path
     * the service gives for it.
     */
    boolean isCached(String location) {
        return this.cacheService != null && location != null && location.length() > 0
                && new File(this.cacheService.getItemPath(location)).exists();
    }

    /**
     * Null never counts as different; any other uri differs unless it equals the remembered value.
     */
    boolean isDifferentHtml(String str) {
        return str != null && !str.equals(this.lastBad7Html);
    }

    /**
     * Marks index i current locally, hands the playlist to the service, clears any pending resume
     * and starts the service's play action with TRACK_INDEX i. The item is read through the list
     * adapter, so an adapter must already be set. Nothing is sent without a connected service. If
     * not yet bound it binds; otherwise the seek bar refreshes at once.
     */
    void playTrack(int i) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(i);
        }
        if (((AudioItem) getListAdapter().getItem(i)) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.refreshPlaylist();
            this.audioService.setResumePending(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("azmah.music.classic.extra.TRACK_INDEX", i);
            startService(intent);
            // Forces the next updateSeekBar to reload the title for the new track.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the track it is currently on
    void applyPlaylistToService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                // When the service holds a different object, it must describe the same playlist as
                // newPlaylist; otherwise the method returns and the service keeps its own.
                if (!current.isSameInstance((Object) this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it points at the item being played. Otherwise
                    // the item is looked up in newPlaylist, first as an item and then by uri.
                    // Example: service index -1 while playing X, with X at 5 in newPlaylist, gives
                    // 5. An index invalid for newPlaylist leaves its own index alone.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's player state so the list shows what is really happening.
                newPlaylist.setPlayerState(this.audioService.getPlayerState());
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.refreshPlaylist();
        }
    }

    /**
     * One toast is reused, with its text replaced and shown again for each message instead of a
     * new toast per message.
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
     * Maps ringtone types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int i) {
        String string;
        switch (i) {
            case 1:
                string = getString(R.string.ringtone);
                break;
            case 2:
                string = getString(R.string.notification_sound);
                break;
            case 4:
                string = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + i);
        }
        return string;
    }

    private void setTotalTime(String time) {
        // Found lazily; without the view the call is a no-op.
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(time);
        }
    }

    final void setCurrentTime(String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }

    /**
     * Rebuilds the playlist through the manager. An empty playlist with the fixed id, the current
     * modes and this class as owner becomes the manager's current playlist. EXPAND then starts
     * with the track resource arrays and SAVE_AFTER_EXPANDING, and the spinner shows until
     * PLAYLIST_EXPANDED or ERROR arrives. If the builder returns null, a toast appears and the
     * list is rebound to the existing playlist.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("azmah.music.classic.Audio113917.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio113917_PlaylistManager.class);
        Playlist expanded = new PlaylistBuilder(this).setId("Audio113917/playlist_483263_499528_113917").setExpandMode(ExpandMode.AUTOMATIC).setShuffleMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwnerClassName(getClass().getName()).build();
        if (expanded != null) {
            Audio113917_PlaylistManager.setCurrentPlaylist(expanded);
            intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio113917_track_files);
            intent.putExtra("azmah.music.classic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio113917_track_titles);
            intent.putExtra("azmah.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio113917_track_descriptions);
            intent.putExtra("azmah.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio113917_track_types);
            intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", "Audio113917_playlist.json");
            intent.putExtra("azmah.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
            return;
        }
        Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
        bindListAdapter(getListView());
    }

    final void setTrackTitle(String title) {
        // statusText changes even when no title view exists yet, so the bundle and the receivers
        // still see the latest text.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when the key is absent; valueOf throws
     * IllegalArgumentException on an unknown stored name. The playlist and service fallbacks run
     * only when no preferences object comes back.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("azmah.music.classic.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
     * Same scheme as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    final ShuffleMode getPlaylistMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("azmah.music.classic.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.getShuffleMode();
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first visible row and its top offset in the activity's private preferences; row
     * 12 scrolled 30 pixels up gives listIndex 12 and listTop -30, which bindListAdapter restores.
     * With a playlist it also stores the player state name and current index.
     */
    private void savePosition() {
        int firstVisiblePosition = getListView().getFirstVisiblePosition();
        View childAt = getListView().getChildAt(0);
        int top = childAt == null ? 0 : childAt.getTop();
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putInt("listIndex", firstVisiblePosition);
                edit.putInt("listTop", top);
                if (this.playlist != null) {
                    edit.putString("playerState", this.playlist.getPlayerState().name());
                    edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    final boolean isPlayingThisPlaylist() {
        // False while either side is missing; otherwise isSamePlaylist decides, so a different
        // object with the same playlist still counts.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    void stopTimeBlinking() {
        // Stops the blinker and forces the current-time view visible; does nothing until
        // timeCurrentView has been looked up.
        if (this.timeBlinker != null && this.timeCurrentView != null) {
            this.timeBlinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Phone type 0 is TelephonyManager.PHONE_TYPE_NONE; a missing TelephonyManager counts as
        // having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Picks the share text in order: a prepared service's now-playing text plus any shareable uri,
     * then the local current item through buildNowPlayingText, then listening_to with the app
     * title. The no_track text is never shared as a title. The text goes into a plain-text
     * ACTION_SEND intent.
     */
    private Intent createShareIntent() {
        String listeningTo = "";
        if (this.audioService != null && this.audioService.isPrepared()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                listeningTo = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null && currentItem.hasShareableUri()) {
                if (listeningTo.length() > 0) {
                    listeningTo = listeningTo + " ";
                }
                listeningTo = listeningTo + currentItem.getUri();
            }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            listeningTo = buildNowPlayingText(this.playlist.getCurrentItem());
        }
        if (listeningTo.length() == 0) {
            listeningTo = getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeId));
        }
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", listeningTo);
        return intent;
    }

    private void showRefreshProgress() {
        // With the refresh item present, its action view becomes the progress layout; otherwise
        // progressWhenReady keeps the request for onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.progressWhenReady = false;
            return;
        }
        this.progressWhenReady = true;
    }

    void resetSeekBar() {
        // Returns the seek bar and current time to zero; the max is left unchanged.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    final void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.progressWhenReady = false;
    }

    /**
     * Field initializers run at construction, so BlinkTask receives this activity before onCreate.
     */
    ProgressIndicator timeBlinker = new ProgressIndicator(new BlinkTask(this));

    /**
     * Recomputes the seek bar from the service. The bar is disabled unless the service plays this
     * playlist. For a prepared player, max becomes the duration, and progress and current time
     * follow the position. The buttons are updated from the playing state.
     */
    final void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
            } else {
                this.seekBar.setEnabled(true);
                int position;
                // An unprepared player leaves progress at 0 and the max and times unchanged.
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    position = this.audioService.getCurrentPosition();
                    // -1 means the position or duration is unknown and is shown as 0:00.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    position = this.audioService.getDuration();
                    if (position != -1) {
                        setTotalTime(TimeFormatter.format(position));
                    } else {
                        setTotalTime("0:00");
                    }
                    // progressUpdater is scheduled one second ahead only while the service is
                    // playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call.
                this.seekBar.setOnSeekBarChangeListener(new SeekListener(this));
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Publishes this.playlist as the manager's current playlist, then starts SAVE for the json
     * file.
     */
    final void savePlaylist() {
        Intent intent = new Intent("azmah.music.classic.Audio113917.PlaylistManager.action.SAVE", null, this,
                Audio113917_PlaylistManager.class);
        intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", "Audio113917_playlist.json");
        Audio113917_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    void startTimeBlinking() {
        if (this.timeBlinker != null) {
            this.timeBlinker.start();
        }
    }

    /**
     * Icons follow the stored modes, not the playlist's own fields.
     */
    void refreshModeIcons() {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Posted by updateSeekBar one second ahead while the service is playing.
     */
    Runnable progressUpdater = new AudioPlayerProgressTicker(this);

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
     * Routes taps on the music controls and the mode indicators; null views and unknown ids are
     * ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.refreshPlaylist();
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Play resumes at the local current index, or at 0 when there is no playlist.
                    intent.putExtra("azmah.music.classic.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("azmah.music.classic.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service only when it plays this playlist; otherwise only
                // the local cursor moves and the list is redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
                    if (baseAdapter != null) {
                        baseAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
                    if (baseAdapter != null) {
                        baseAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Each tap cycles repeat OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast
                // for the new mode.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
     * The item id is the list position set by onCreateContextMenu, and the group id selects the
     * action. Groups 1 to 3 set ringtone types 1, 2 and 4, 4 shares, and 6 opens track info. 11
     * and 12 download, 13 cancels, 14 and 15 play, 16 and 17 pause and stop, 18 resets, and 19
     * deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean handled;
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            // Adds listOffset back to get the playlist index; position 2 with offset 0 is track 2.
            int i = this.listOffset + itemId;
            switch (menuItem.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        setRingtone(i, 1);
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        setRingtone(i, 2);
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        setRingtone(i, 4);
                    }
                    break;
                case 4:
                    // Sharing a row uses that row's text rather than the current track, falling
                    // back to listening_to with the app title.
                    if (this.shareEnabled) {
                        Intent shareIntent;
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(i);
                            if (item != null) {
                                String nowPlayingText = buildNowPlayingText(item);
                                String shareText = nowPlayingText.length() == 0
                                        ? getString(R.string.listening_to, ActivityHelper.getAppTitle(this, themeId))
                                        : nowPlayingText;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(i);
                        if (item != null) {
                            // Stores the item first; onPrepareDialog for DIALOG_DOWNLOAD_TRACKINFO
                            // reads pendingItem to start the fetch.
                            item.getType().isLiveStream();
                            this.pendingItem = item;
                            showDialog(DIALOG_DOWNLOAD_TRACKINFO);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(i);
                        // Only downloadable, non-live items are fetched. A bound cache service is
                        // called directly; otherwise a DOWNLOAD intent carries the uri and
                        // AUTOPLAY true.
                        if (item != null && item.isDownloadable() && !item.getType().isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadFile(item.getUri(), false, true);
                                break;
                            }
                            Intent intent = new Intent("azmah.music.classic.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("azmah.music.classic.extra.FROM_URI", item.getUri());
                            intent.putExtra("azmah.music.classic.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(i);
                        // Same path as the group above, with AUTOPLAY false in the intent.
                        if (item != null && item.isDownloadable() && !item.getType().isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadFile(item.getUri(), false, false);
                                break;
                            }
                            Intent intent = new Intent("azmah.music.classic.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("azmah.music.classic.extra.FROM_URI", item.getUri());
                            intent.putExtra("azmah.music.classic.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem item = this.playlist.getItem(i);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.getUri());
                        }
                    }
                    break;
                case 14:
                    playTrack(i);
                    break;
                case 15:
                    playTrack(i);
                    break;
                case 16:
                    // Pause and stop act only on the row the service is currently playing in this
                    // playlist; other rows do nothing.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(i)) {
                        this.audioService.refreshPlaylist();
                        this.audioService.setResumePending(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(i)) {
                        this.audioService.refreshPlaylist();
                        this.audioService.setResumePending(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    // On the playing row the service seeks to 0 and the cache value for the uri is
                    // set to 0. On other rows only the cache value is reset, which needs a bound
                    // cache service. The list is redrawn whenever something changed.
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(i)) {
                            this.audioService.refreshPlaylist();
                            this.audioService.setResumePending(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemValue(this.playlist.getItemUri(i), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemValue(this.playlist.getItemUri(i), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
                            if (baseAdapter != null) {
                                baseAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(i);
                        if (item != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // with the uri goes to AudioCacheService.
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(item.getUri());
                                break;
                            }
                            Intent intent = new Intent("azmah.music.classic.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("azmah.music.classic.extra.FROM_URI", item.getUri());
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Every listed group reports handled, even when its checks blocked the action.
            handled = true;
        } else {
            // An item id of -1 is passed to the superclass unchanged.
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.audio_list);
        // The music controls are inflated into the stub, and the stub is hidden when inflation
        // yields no view.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            viewStub.setInflatedId(-1);
            View inflate = viewStub.inflate();
            if (inflate == null) {
                viewStub.setVisibility(View.GONE);
            } else {
                TextView textView = (TextView) inflate.findViewById(R.id.track_title);
                if (textView != null) {
                    // Only IllegalArgumentException from parseColor is caught; the title then
                    // keeps its layout colour.
                    try {
                        textView.setTextColor(Color.parseColor("#bebebe"));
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        ImageButton imageButton2 = (ImageButton) findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        View findViewById = findViewById(R.id.indicator_shuffle_box);
        if (findViewById != null) {
            findViewById.setOnClickListener(this);
        }
        findViewById = findViewById(R.id.indicator_repeat_box);
        if (findViewById != null) {
            findViewById.setOnClickListener(this);
        }
        // The theme is resolved only once per instance, then applied to the action bar together
        // with the theme resource.
        if (this.themeId == -1) {
            this.themeId = ActivityHelper.getThemeId(this);
        }
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            ActivityHelper.setupActionBar(supportActionBar, false, themeHelper.getThemeResource(this, "classic"));
            ActivityHelper.applyTheme(this, supportActionBar, this.themeId);
        }
        ListView listView = getListView();
        registerForContextMenu(listView);
        this.backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (this.backgroundImage != null) {
            ImageLoader.loadImage(this.backgroundImage, getResources(), R.drawable.audio113917_background_image);
        }
        boolean trackInfoPending;
        // Restores the track-info, title and menu flags saved by onSaveInstanceState; with no
        // bundle, no fetch is treated as pending.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            boolean showing = this.showingTrackInfo;
            this.lastBad7Html = bundle.getString("LastBad7Html");
            String message = "got mLastBad7Html: " + this.lastBad7Html;
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // Pending when an item was being fetched or the dialog was showing.
            trackInfoPending = this.pendingItem != null ? true : showing;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        this.needsListSync = false;
        // Starts a playlist job only when the manager is idle; otherwise it waits for the running
        // job's broadcast.
        if (!Audio113917_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio113917_track_types, R.array.Audio113917_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Passes 86400000 (24 hours) as the max age, or 0 when the dialog was showing or a
                // fetch was pending. The refresh item is kept for expandable playlists.
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built in memory from the four track arrays and
                // shown at once, with no manager round-trip.
                this.playlist = new PlaylistBuilder(this).setId("Audio113917/playlist_483263_499528_113917").addTracks(this, R.array.Audio113917_track_files, R.array.Audio113917_track_titles, R.array.Audio113917_track_descriptions, R.array.Audio113917_track_types).setExpandMode(ExpandMode.AUTOMATIC).setShuffleMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwnerClassName(getClass().getName()).build();
                bindListAdapter(listView);
            }
        } else {
            // With no bundle the expandable flag is recomputed; with a bundle the restored values
            // stay. The spinner shows if an expansion is running.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio113917_track_types, R.array.Audio113917_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio113917_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        WindowHelper.configureWindow(this);
        // Records the rotation at creation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
        // Playlist index from the list position; items are added with the raw position as item id
        // so onContextItemSelected can add listOffset again.
        int i = adapterContextMenuInfo.position + this.listOffset;
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem item = this.playlist.getItem(i);
            // A null item gets the generic header and no track-info entry, but the other entries
            // are still offered.
            if (item != null) {
                contextMenu.setHeaderTitle(item.getTitle());
                contextMenu.add(6, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; notification, alarm and share depend only
            // on their flags.
            if (this.ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates dialogs once per id. The track-info view is kept in trackInfoView so onPrepareDialog
     * can fill it. The progress dialog's cancel listener is given this activity.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        switch (i) {
            case DIALOG_CONFIRM:
                return DialogFactory.createDefaultDialog(this);
            case DIALOG_TRACKINFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new AudioPlayerClickListener(this))
                        .setOnCancelListener(new AudioPlayerCancelListener(this)).create();
            case DIALOG_DOWNLOAD_TRACKINFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new AudioPlayerCancelTaskListener(this));
                return progressDialog;
            default:
                return super.onCreateDialog(i);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater supportMenuInflater = getSupportMenuInflater();
        supportMenuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share provider gets an intent built now, so it reflects the track at menu creation.
        // With the provider disabled the share item is removed.
        if (this.shareProviderEnabled) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider) findItem.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        supportMenuInflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item is kept, and referenced for the spinner, only when needRefreshAction is
        // set. A spinner requested earlier is applied now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running metadata task, forgets the pending item and service, and releases the
        // background image.
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        AudioService audioService = this.audioService;
        if (this.infoTaskRunning != null) {
            this.infoTaskRunning.cancel(true);
            this.infoTaskRunning = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        if (this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int i, long j) {
        // A click plays the matching playlist index; negative indexes are ignored.
        int position = this.listOffset + i;
        if (position >= 0) {
            playTrack(position);
        }
        super.onListItemClick(listView, view, i, j);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Menu handling: stop, refresh, share, and mode changes. Refresh saves the list position
        // before expanding so the reloaded list returns to it.
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
            // Shuffle items report false and so still reach ActivityHelper and super.
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items change the mode only with a playlist; otherwise they report false.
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
            case R.id.goto_current_track:
                if (this.playlist != null) {
                    AudioService audioService = this.audioService;
                    // audioService is non-null here because isPlayingThisPlaylist checked it. The
                    // list row is the service's index minus listOffset. Every other case shows
                    // no_current_track.
                    if (isPlayingThisPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
                        getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - this.listOffset);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items go to ActivityHelper, then to the superclass.
        return handled || ActivityHelper.handleOptionsItemSelected(this, menuItem) || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        // The list position is saved on every pause.
        savePosition();
        this.configChanging = false;
    }

    /**
     * For DIALOG_TRACKINFO it fills the kept view from the trackInfo fields. For
     * DIALOG_DOWNLOAD_TRACKINFO it starts a background metadata task for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == DIALOG_TRACKINFO) {
            // Filled only while showingTrackInfo is set and the view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows track_has_no_title.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, metadata and description rows follow one rule: heading,
                // divider and text are visible when the field is non-empty and gone otherwise.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll runnable is queued with post, so it runs after this
                        // preparation finishes.
                        ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new AudioPlayerScrollRunnable(this, scrollView));
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (i == DIALOG_DOWNLOAD_TRACKINFO) {
            // With no pending item, an error toast is posted instead.
            AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.getType().isLiveStream()) {
                    // A live uri equal to lastBad7Html skips the fetch and finishes at once with
                    // empty metadata; other live uris start MetadataTask2.
                    if (isDifferentHtml(audioItem.getUri())) {
                        this.pendingItem = audioItem;
                        AudioPlayerTrackCallback trackCallback = new AudioPlayerTrackCallback(this, audioItem);
                        MetadataTask2 metadataTask = new MetadataTask2(trackCallback);
                        this.infoTaskRunning = metadataTask;
                        metadataTask.execute(new String[]{audioItem.getUri()});
                    } else {
                        applyTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    this.pendingItem = audioItem;
                    AudioPlayerDetailsCallback detailsCallback = new AudioPlayerDetailsCallback(this, audioItem);
                    // Assets are opened by path, prefixed by the playlist folder when it is
                    // non-empty; folder "music" and uri "a.mp3" open "music/a.mp3", and an empty
                    // folder opens "a.mp3".
                    if (audioItem.isAsset()) {
                        MetadataLoader metadataLoader = new MetadataLoader(detailsCallback);
                        this.infoTaskRunning = metadataLoader;
                        try {
                            String location = audioItem.getUri();
                            String folder = this.playlist != null ? this.playlist.getFolder() : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + location : location;
                            metadataLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch is dropped and the
                            // details runnable is posted with the item.
                            e.printStackTrace();
                            this.infoTaskRunning = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new AudioPlayerDetailsRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Non-asset items are read from their uri by AudioFileLoader.
                        AudioFileLoader fileLoader = new AudioFileLoader(detailsCallback);
                        this.infoTaskRunning = fileLoader;
                        fileLoader.execute(new String[]{audioItem.getUri()});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new AudioPlayerTrackInfoErrorToast(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes; an unknown
        // repeat mode checks off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem findItem = subMenu.findItem(getPlaylistMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int i;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        i = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    default:
                        i = R.id.repeat_mode_off;
                        break;
                }
                MenuItem findItem = subMenu.findItem(i);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh here. EXPANDED status triggers another expansion,
        // SAVED reloads with a 24-hour max age, and other statuses do nothing.
        if (this.playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus status = Audio113917_PlaylistManager.getPlaylistStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // Applied and cleared in onResume.
        this.listState = bundle.getParcelable("listState");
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
        // Marks a configuration change; onPause clears the mark again.
        this.configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The list scroll state is saved here and read back in onRestoreInstanceState.
        this.listState = getListView().onSaveInstanceState();
        bundle.putParcelable("listState", this.listState);
        // pendingItem is written only when a fetch is pending, so a missing key reads back as null
        // in onCreate.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing; otherwise the stored
        // value is the last one kept.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);
        ActivityHelper.updateActionBar(getSupportActionBar(), this.themeId);
        // Re-reads the player type on every start.
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor already requested, with the START action and player
        // type 0.
        if (!(this.serviceBound || this.bindRequested)) {
            this.bindRequested = true;
            Intent intent = new Intent("azmah.music.classic.audio.action.START", null, this, AudioService.class);
            intent.putExtra("azmah.music.classic.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // them, so every start registers a fresh set.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("azmah.music.classic.broadcast.STATE_CHANGED");
            intentFilter.addAction("azmah.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("azmah.music.classic.broadcast.POSITION_CHANGED");
            intentFilter.addAction("azmah.music.classic.broadcast.TRACK_CHANGED");
            intentFilter.addAction("azmah.music.classic.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio113917$AudioServiceReceiver(this);
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("azmah.music.classic.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("azmah.music.classic.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Audio113917$SetRingtoneReceiver(this);
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("azmah.music.classic.Audio113917.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("azmah.music.classic.Audio113917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("azmah.music.classic.Audio113917.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("azmah.music.classic.Audio113917.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("azmah.music.classic.Audio113917.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio113917$PlaylistManagerReceiver(this);
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Runs last so the seek bar reflects the service if it is already connected.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves only expandable playlists and only when the manager is not already saving or
        // expanding.
        if (this.playlistExpandable && !Audio113917_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        // Unbinds whenever a bind was issued or completed, then clears both flags so the next
        // onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // View references are dropped so updateSeekBar and setTrackTitle look them up again after
        // a restart.
        this.trackTitleView = null;
        this.seekBar = null;
        // Also clears progressWhenReady, so a pending spinner request does not carry across a
        // stop.
        hideRefreshProgress();
        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService audioService = this.audioService;
    }
}
