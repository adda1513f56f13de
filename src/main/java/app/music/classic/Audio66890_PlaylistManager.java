/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each result through broadcasts and a status value kept in private shared preferences. A LOAD
 * reads a stored playlist through PlaylistStore and accepts it only when it is recent enough. An
 * EXPAND builds a new playlist with PlaylistExpander from four string-array resources plus the
 * modes of the current playlist. A SAVE writes the current playlist to a file. The static current
 * playlist links these steps: LOAD and EXPAND set it, EXPAND and SAVE read it, and
 * setCurrentPlaylist can seed it. A CANCEL is handled on the main thread and seen by the worker
 * through volatile fields.
 */
package app.music.classic;

import android.app.IntentService;
import android.content.Context;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio66890_PlaylistManager extends IntentService {
    /**
     * The worker thread writes these fields, and onStartCommand and onDestroy touch them from the
     * main thread. fileHandler is replaced by each load and save, so cancelling affects only the
     * latest store.
     */
    private volatile PlaylistStore fileHandler;
    private volatile PlaylistExpander expander;
    /**
     * Set by a CANCEL and never reset in this class. After that, each LOAD or EXPAND on this
     * instance that gets past its input checks reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last status set here. Error and not-loaded broadcasts send its name, the expand
     * branch tests it to avoid a second cancel report, and onDestroy uses it to spare a save.
     */
    private volatile PlaylistStatus status;

    /**
     * Static, so every instance shares it and it survives the service stopping. It is set by a
     * successful load or expand or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio66890_PlaylistManager() {
        super("Audio66890_PlaylistManager");
        // UNKNOWN lives only in memory; preferences change only when setStatus is called.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the request is queued, so a cancel acts at once rather
        // than after the request being handled. The intent still goes to super, is queued, and is
        // ignored by onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if ("azmah.music.classic.Audio66890.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (fileHandler != null) {
                    fileHandler.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // A null or empty filename ends LOAD at once with ERROR_LOADING and an error
            // broadcast.
            if ("azmah.music.classic.Audio66890.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("azmah.music.classic.PlaylistManager.extra.FILENAME");
                // With no extra, max age is 86400000 ms, which is 24 hours. A value of zero or
                // less disables the age check in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra("azmah.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Tested after the load because a CANCEL can arrive mid-load. A cancelled
                    // store leaves status at LOADING, so CANCELLED_LOADING is set here. An
                    // expander still cancelled from an earlier EXPAND also blocks publishing.
                    if (!cancelled && (fileHandler == null || !fileHandler.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("azmah.music.classic.Audio66890.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is made current before the broadcast goes out, so a
                                // receiver that reads getCurrentPlaylist gets the new one.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(loadedIntent);
                            }
                        }
                        else {
                            // status holds the reason left by loadPlaylist. It is STALE, NOT_FOUND
                            // or ERROR_LOADING, including when the store reported failure, or
                            // FRESH if reading returned null.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("azmah.music.classic.Audio66890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra("azmah.music.classic.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("azmah.music.classic.Audio66890.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND uses the playlist that is current when it runs. If there is none, it
                // reports ERROR_EXPANDING without a filename or id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String sourceId = playlist.getId();
                    int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                    String savesFilename;
                    boolean saveAfterExpanding;
                    // Any resource id extra that is absent reads as 0. The four arrays go to
                    // addTracks together and in this order.
                    filesResId = intent.getIntExtra("azmah.music.classic.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("azmah.music.classic.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("azmah.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("azmah.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    savesFilename = intent.getStringExtra("azmah.music.classic.PlaylistManager.extra.FILENAME");
                    saveAfterExpanding = false;
                    // A null filename is not equal to "", so the flag is still read in that case.
                    // savePlaylist then reports ERROR_SAVING for the null name.
                    if (!"".equals(savesFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra("azmah.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived before this request ran is reported here and the build
                    // is skipped, so expandedPlaylist stays null.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                    }
                    else if(playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A new expander is made per request with the source id and name. It
                            // is stored in the field before the build so a CANCEL can call cancel
                            // on it while tracks are built.
                            expander = new PlaylistExpander(playlist.getId(), playlist.getName());
                            if(expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expandedPlaylist = expander.setExpandMode(playlist.getExpandMode())
                                        .setShuffleMode(playlist.getShuffleMode())
                                        .setRepeatMode(playlist.getRepeatMode())
                                        .setOwnerClassName(playlist.getOwnerClassName())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Testing status rather than the flag keeps the early report from being sent a
                    // second time. A cancel that lands during the build is seen through the
                    // expander in the next check.
                    if(status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // already reported before expanding
                    }
                    else if(expander != null && expander.isCancelled()) {
                        // Reported even if build returned a playlist, so a cancelled result is
                        // never published.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                    else if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("azmah.music.classic.Audio66890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current, so a later SAVE writes it
                            // instead of the source.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("azmah.music.classic.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(expandedIntent);
                        }
                        // The save follows the expanded broadcast, so receivers see
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
                        if(saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, savesFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("azmah.music.classic.Audio66890.PlaylistManager.action.SAVE".equals(action)) {
                // Status is SAVING before savePlaylist runs, which makes onDestroy leave the store
                // alone.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("azmah.music.classic.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("azmah.music.classic.Audio66890.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Returns a playlist only for a successful load of a fresh file, and null otherwise. Each path
     * sets a status for the caller to broadcast, except a cancelled store, which leaves status
     * unchanged. The store is kept in fileHandler so a CANCEL can reach it during load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // try to load the playlist file
        fileHandler = new PlaylistStore();
        if (fileHandler != null) {
            try {
                // Taken before load, so the time spent loading is not counted in the age.
                long now = System.currentTimeMillis();
                fileHandler.load(this, filename);
                if (fileHandler.isCancelled() || fileHandler.isFailed()) {
                    // can't process the file due to error
                    if (fileHandler.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    boolean fresh = true;
                    long age = now - fileHandler.timestamp;
                    // Example: with a max age of 60000 and a timestamp 90000 ms before now, the
                    // age is 90000, more than 60000, so status becomes STALE and nothing is read.
                    // A timestamp ahead of now gives a negative age, which is also stale. A max
                    // age of 0 accepts any age.
                    if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        fresh = false;
                    }
                    if(fresh) {
                        playlist = fileHandler.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfEx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Either succeeds with SAVED and a PLAYLIST_SAVED broadcast or ends in ERROR_SAVING with an
     * error broadcast. The failure case covers a null playlist, a null or empty filename, and an
     * IOException from the store.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean savedPlaylist = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The store wraps the playlist and is kept in fileHandler.
            fileHandler = new PlaylistStore(playlist);
            if (fileHandler != null) {
                try {
                    fileHandler.save(this, filename);
                    savedPlaylist = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("azmah.music.classic.Audio66890.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                }
            }
        }
        if(!savedPlaylist) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Static so that other components can read progress from preferences without reaching the
     * service. It returns UNKNOWN if no status has been stored. setStatus stores enum names, which
     * valueOf turns back into constants.
     */
    static PlaylistStatus getPlaylistStatus(Context context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("azmah.music.classic.Audio66890.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Keeps the field and the preference in step. commit writes before returning, so a
     * getPlaylistStatus call made just after sees this value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("azmah.music.classic.Audio66890.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers set the status first. The filename
     * and id are included only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("azmah.music.classic.Audio66890.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("azmah.music.classic.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("azmah.music.classic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }

    static boolean isExpanding(Context context) {
        // These helpers read the shared stored status, so their answers reflect the last step
        // written by any instance, even one that has stopped.
        return getPlaylistStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(Context context) {
        PlaylistStatus status = getPlaylistStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(Context context) {
        PlaylistStatus status = getPlaylistStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other code provide the playlist for EXPAND and SAVE without going through LOAD.
        currentPlaylist = playlist;
    }

    @Override
    public void onDestroy() {
        // Cancel any loading or expanding that is still in progress
        if (status != PlaylistStatus.SAVING) {
            if (fileHandler != null && (fileHandler.isPending() || fileHandler.isRunning())) {
                fileHandler.state = TaskState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
