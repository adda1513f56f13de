package app.music.classic;

import android.app.IntentService;
import android.content.Context;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background class which is used to manage playlists - load, expand, save them, etc.
 *
 */
public class Audio66847_PlaylistManager extends IntentService {
    // The current playlist object
    private static Playlist currentPlaylist = null;

    // Local status value. This is set by the different methods of this class.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // An object which is used to load playlists from and save them to permanent storage
    private volatile PlaylistStore store;

    // An object which is used to expand playlists (see relevant classes)
    private volatile PlaylistExpander expander;

    // Is the 'CANCEL' command received?
    private volatile boolean cancelled;

    // Constructor. This constructor performs a mandatory call to the base class' constructor (passing a name for this service class).
    public Audio66847_PlaylistManager() {
        // The name becomes part of the worker thread's name. Every intent is handled on that one
        // thread, one after another.
        super("Audio66847_PlaylistManager");
    }

    // Returns the current playlist
    static Playlist getCurrentPlaylist() {
        // The field is static, so the playlist is shared by every instance of this service. It
        // outlives a stopped service for as long as the process lives.
        return currentPlaylist;
    }

    // Loads a playlist from storage.
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlistObj = null;

        // Each load replaces the store field, so onStartCommand() and onDestroy() always act on
        // the newest store.
        store = new PlaylistStore();
        if (store != null) {
            // FileNotFoundException must stay caught before IOException. It is a subclass, so the
            // reverse order would not compile.
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // add to the playlist's age.
                long now = System.currentTimeMillis();
                store.load(this, fileName);

                // If the store is cancelled, no status is set here and null is returned; the caller
                // reports the cancellation. A failed store sets ERROR_LOADING.
                if (!store.isCancelled()) {
                    if (!store.isFailed()) {

                        // If maxAge > 0, check the age of the playlist. A playlist that is too old is only marked as stale.
                        long diff = now - store.timestamp;
                        // A maxAge of zero or less turns the age check off. With a timestamp of
                        // 1000 and maxAge 86400000, a now of 86401000 is still fresh and 86401001
                        // is stale. A timestamp in the future (negative diff) also counts as
                        // stale.
                        if (maxAge <= 0 || (diff >= 0 && diff <= maxAge)) {
                            playlistObj = store.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        } else setStatus(PlaylistStatus.STALE);
                    } else setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException noEx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlistObj;
    }

    // Reads the current status from shared preferences
    static PlaylistStatus getPlaylistStatus(Context context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences name must match the one in setStatus(), or the status written there is
        // never read here.
        SharedPreferences prefs =
                context.getSharedPreferences("azmah.music.classic.Audio66847.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            // Without a stored value the result is UNKNOWN. valueOf() throws
            // IllegalArgumentException for a stored name that no longer matches a PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    // Sets the playlist object as the current playlist
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    // Saves a playlist to storage
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null filename gives an ERROR broadcast without a FILENAME extra. An empty one gives
        // the extra with an empty value.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            // Without a playlist and a filename, nothing can be saved
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // This replaces whatever store the last load left behind. onDestroy() then leaves it
        // running, because the status is SAVING.
        store = new PlaylistStore(playlist);
        if (store != null) {
            try {
                store.save(this, fileName);

                // SAVED is set before the broadcast, so receivers that call getPlaylistStatus() already
                // see it.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("azmah.music.classic.Audio66847.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(broadcast);

            } catch (IOException ex) {
                ex.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    // Sets (persists) the status of this service in shared preferences (so that other activities/services can know what status this service is in)
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError() reads it. commit() writes synchronously,
        // so other components see the new value once this returns.
        this.status = status;

        SharedPreferences prefs =
                getSharedPreferences("azmah.music.classic.Audio66847.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("STATUS", status.name());
                prefsEd.commit();
            }
        }
    }

    // Broadcasts an 'ERROR' message (to be used by broadcast receivers)
    // Include details of the current status, filename (if any) and ID of the current playlist (if any)
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("azmah.music.classic.Audio66847.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is the field's current value, so callers set the status before calling
        // this.
        broadcast.putExtra("azmah.music.classic.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) broadcast.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null) broadcast.putExtra("azmah.music.classic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcast);
    }

    // Is the PlaylistManager service currently expanding a playlist?
    static boolean isExpanding(Context context) {
        // These helpers read the persisted value, not the field, so they work without a service
        // instance. The last status stays stored after the service stops.
        return (getPlaylistStatus(context) == PlaylistStatus.EXPANDING);
    }

    // Is the PlaylistManager service currently expanding (or loading) a playlist?
    static boolean isLoadingOrExpanding(Context context) {
        PlaylistStatus status = getPlaylistStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    // Is the PlaylistManager service currently expanding (or saving) a playlist?
    static boolean isSavingOrExpanding(Context context) {
        PlaylistStatus status = getPlaylistStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // This method is called when this service is created
    @Override
    public void onCreate() {
        super.onCreate();

        // Nothing to do...
    }

    // This method is called when this service is destroyed
    @Override
    public void onDestroy() {
        // A pending or running store task is cancelled only if this service is not saving a playlist

        if (status != PlaylistStatus.SAVING) {
            // Skipping this while SAVING lets a save in progress run to its end. The store is
            // cancelled by setting its state field directly.
            if (store != null) {
                if (store.isPending() || store.isRunning()) store.state = TaskState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) expander.cancel();
        }

        super.onDestroy();
    }

    // This method is called on the worker thread for every Intent object sent to this service.
    // Intent objects are handled one at a time; the next one is handled when the previous one is done.
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("azmah.music.classic.Audio66847.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("azmah.music.classic.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 hours.
                long maxAge = intent.getLongExtra("azmah.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlistObj = loadPlaylist(fileName, maxAge);

                    // The cancelled flag is set on the main thread by onStartCommand(). It is
                    // volatile so this worker thread sees it. It is never cleared for the life of
                    // this instance.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlistObj != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("azmah.music.classic.Audio66847.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared playlist changes only on a successful load. Any other
                            // outcome keeps the previous one.
                            currentPlaylist = playlistObj;
                            broadcast.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(broadcast);
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction("azmah.music.classic.Audio66847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra("azmah.music.classic.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            } else if ("azmah.music.classic.Audio66847.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so a concurrent setCurrentPlaylist() cannot
                // change the playlist in the middle of expanding.
                final Playlist playlistObj = currentPlaylist;

                if (playlistObj != null) {
                    final String playlistId = playlistObj.getId();
                    // All four ids must name string-array resources. The default of 0 makes
                    // getStringArray() throw Resources.NotFoundException, which is not caught
                    // here.
                    final int filesResId = intent.getIntExtra("azmah.music.classic.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("azmah.music.classic.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("azmah.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("azmah.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("azmah.music.classic.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A missing (null) filename does not, and
                    // savePlaylist() then reports ERROR_SAVING.
                    final boolean saveAfterExpand = (!"".equals(fileName) && intent.getBooleanExtra("azmah.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expandedPlaylist = null;

                    // If the 'cancel' command was received earlier, the cancellation is considered, without expanding the playlist.
                    // Otherwise, a new instance of playlist expander is created and the current playlist in memory is expanded (and saved, if requested).
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistObj.getId());
                        return;
                    } else if (playlistObj == null) {
                        expandedPlaylist = null;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A new expander is built for each request and kept in the field so
                            // that CANCEL and onDestroy() can reach it.
                            expander = new PlaylistExpander(playlistObj.getId(), playlistObj.getName());

                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expandedPlaylist = expander.setExpandMode(playlistObj.getExpandMode())
                                        .setShuffleMode(playlistObj.getShuffleMode())
                                        .setRepeatMode(playlistObj.getRepeatMode())
                                        .setOwnerClassName(playlistObj.getOwnerClassName())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation is checked before the null result, so a cancelled build is
                    // reported as cancelled rather than as an error.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("azmah.music.classic.Audio66847.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the shared one before saving, so a
                            // later SAVE writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("azmah.music.classic.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(broadcast);
                        }

                        // The status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING,
                        // after the EXPANDED broadcast has been sent.
                        if (saveAfterExpand) savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("azmah.music.classic.Audio66847.PlaylistManager.action.SAVE".equals(action)) {
                // On bad input the status is SAVING only briefly, because savePlaylist() sets
                // ERROR_SAVING straight away.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra("azmah.music.classic.PlaylistManager.extra.FILENAME");
                // This saves whatever the last successful load or expansion left as the shared
                // playlist.
                savePlaylist(currentPlaylist, fileName);
            } else if ("azmah.music.classic.Audio66847.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing (handled in onStartCommand())
            }
        }
    }

    // Handles each incoming intent as soon as it arrives, before it is queued for onHandleIntent().
    //  - If an intent with action 'CANCEL' is received, set a flag, cancel the store and the playlist expander (if any) and stop this service.
    //  Every intent is then passed on to the base class.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("azmah.music.classic.Audio66847.PlaylistManager.action.CANCEL".equals(action)) {
                // This runs on the main thread, so CANCEL takes effect while the worker is still
                // busy with an earlier intent.
                cancelled = true;
                if (store != null) store.state = TaskState.CANCELLED;
                if (expander != null) expander.cancel();

                // stopSelf() without a start id stops the service even with intents still queued.
                stopSelf();
            }
        }

        // The base class queues every intent, CANCEL included, for onHandleIntent(). Its return
        // value decides how the service is restarted.
        return super.onStartCommand(intent, flags, startId);
    }
}
