/*
 * Runs playlist loading, expansion and saving as a background IntentService, driven by
 * ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE and ACTION_CANCEL intents that are handled one at a time
 * on the worker thread. A load reads a PlaylistStore file into the static cachedPlaylist. An
 * expand rebuilds that cached playlist from string-array resources through PlaylistExpander and
 * can then save it. A save writes the cached playlist back to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so that the static is*
 * queries can report progress to other components, and each outcome is announced by a broadcast.
 * Cancellation is flagged from onStartCommand and onDestroy on the main thread and is checked by
 * the worker after loadPlaylist returns and around expansion.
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

/*
 * A static fields manager for use in preserving static fields
 * and allowing work off the UI thread.
 */
public class Audio66978_PlaylistManager extends IntentService
{
    /**
     * Private preferences file whose PREF_STATUS key holds the name of the last PlaylistStatus,
     * written by updateStatus and read by getPlaylistStatus.
     */
    static final String PREFERENCES = "azmah.music.classic.Audio66978.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

    // broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED =
        "azmah.music.classic.Audio66978.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent with EXTRA_STATUS and EXTRA_FILENAME when a load finishes without a playlist, so
     * receivers can tell a stale file from a missing or unreadable one.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "azmah.music.classic.Audio66978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "azmah.music.classic.Audio66978.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        "azmah.music.classic.Audio66978.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
        "azmah.music.classic.Audio66978.PlaylistManager.broadcast.ERROR";

    // actions
    public static final String ACTION_EXPAND = 
        "azmah.music.classic.Audio66978.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = 
        "azmah.music.classic.Audio66978.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = 
        "azmah.music.classic.Audio66978.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = 
        "azmah.music.classic.Audio66978.PlaylistManager.action.CANCEL";

    // extras
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "azmah.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME =
        "azmah.music.classic.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
        "azmah.music.classic.PlaylistManager.extra.FILES_RES_ID";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist; when the extra is
     * absent, DEFAULT_MAX_AGE (one day) applies.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "azmah.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
        "azmah.music.classic.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Only honoured when EXTRA_FILENAME is not the empty string; savePlaylist still rejects a null
     * filename.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "azmah.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name(), which receivers can turn back with PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS =
        "azmah.music.classic.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID =
        "azmah.music.classic.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "azmah.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // other constants
    private static final int DEFAULT_MAX_AGE = 86400000;    // 1 day in ms.

    // state
    private volatile boolean cancelled;

    // cached
    private static Playlist cachedPlaylist;

    // members
    private volatile PlaylistExpander expander;
    /**
     * In-memory copy of the status last passed to updateStatus; broadcastError reports it and
     * onDestroy uses it to let a save finish.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and save; onStartCommand and onDestroy set its state to CANCELLED from
     * the main thread while the worker may still be using it.
     */
    private volatile PlaylistStore fileStore;

   /**
    *  Constructor calls parents constructor with a name for the worker thread.
    */
    public Audio66978_PlaylistManager()
    {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio66978_PlaylistManager");
    }

    /**
     * Returns the shared static cache, which is set by a finished load or expand or by
     * setCurrentPlaylist; it is null until one of these happens.
     */
    static Playlist getCurrentPlaylist()
    {
        return cachedPlaylist;
    }

    /**
     * Returns the file's playlist only when the read neither failed nor was cancelled and is fresh
     * enough; every other case returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        // A new store for each load, so the failed and cancelled flags and the timestamp from an
        // earlier run cannot leak into this one.
        fileStore = new PlaylistStore();
        if (fileStore != null) {
            try {
                long loadTime = System.currentTimeMillis();
                fileStore.load(this, filename);
                // A cancelled read leaves the status at LOADING and a failed read sets
                // ERROR_LOADING; both return null.
                if (fileStore.isCancelled()
                    || fileStore.isFailed()) {
                    // too many negatives
                    if (fileStore.isFailed()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // The age is measured against the time taken just before the read; with maxAge
                    // 86400000, an age of 3600000 is FRESH, 90000000 is STALE, and a negative age
                    // (timestamp in the future) is also STALE.
                    long age = loadTime - fileStore.timestamp;
                    if ((maxAge > 0)
                        && ((age < 0)
                            || (age > maxAge)))
                    {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileStore.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
           } catch(FileNotFoundException fe) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ie) {
                ie.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return playlist;
    }

    /**
     * Reads the persisted status so that any component with a Context can query it; with no stored
     * key it returns UNKNOWN, and a stored string that is not an enum constant name makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus getPlaylistStatus(Context c)
    {
        PlaylistStatus r = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = c.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if ((settings != null)
            && (settings.contains(PREF_STATUS)))
        {
            r = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return r;
    }

    /**
     * Lets callers seed the cache that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setCurrentPlaylist(Playlist _playlist)
    {
        cachedPlaylist = _playlist;
    }

    /**
     * Every path that does not succeed falls through to ERROR_SAVING plus an error broadcast,
     * including a null playlist, a null or empty filename, and an IOException from save.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null)
            && (filename != null)
            && ("".equals(filename) == false))
        {
            // Marked before writing so that isSavingOrExpanding reports the save, and so that
            // onDestroy leaves this store running.
            updateStatus(PlaylistStatus.SAVING);

            fileStore = new PlaylistStore(playlist);
            if (fileStore != null) {
                try {
                    fileStore.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);

                    // broadcast fileStore status
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(i);
                    // The early return skips the error handling below.
                    return;
                } catch(IOException ie) {
                    ie.printStackTrace();
                }
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit rather than apply so the preference is written synchronously, and a static
     * status query made just after sees the new value.
     */
    private void updateStatus(PlaylistStatus _status)
    {
        this.status = _status;

        // update state
        SharedPreferences settings = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, _status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status field, so callers must call updateStatus first to
     * explain the error; filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent i = new Intent();
        i.setAction(Audio66978_PlaylistManager.BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(i);
    }

    static boolean isExpanding(Context c)
    {
        return (getPlaylistStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(Context c)
    {
        PlaylistStatus status = getPlaylistStatus(c);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(Context c)
    {
        PlaylistStatus status = getPlaylistStatus(c);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Runs when the queue is empty or after stopSelf; a running save is not cancelled, so a file
     * being written is left to finish.
     */
    @Override
    public void onDestroy()
    {
        // ask the file store to stop, unless it is saving
        if ((status != PlaylistStatus.SAVING)
            && (fileStore != null)
            && ((fileStore.isPending())
                || (fileStore.isRunning())))
        {
            fileStore.state = TaskState.CANCELLED;
        }

        // stop expansion
        if ((expander != null)
            && ((expander.isPending())
                    || (expander.isRunning())
            )
           )
        {
            expander.cancel();
        }

        super.onDestroy();
    }

   /**
    *  Work to do off the UI thread.
    */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, one queued intent at a time, so a load, an expand and a save
        // never overlap within this service.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the default is widened to long; for example 86400000 ms, which is
                // one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)DEFAULT_MAX_AGE);
                if ((filename != null)
                    && ("".equals(filename) == false))
                {
                    Playlist p = loadPlaylist(filename, maxAge);

                    // Cancellation may be flagged from the main thread while loadPlaylist ran, so
                    // the result is checked again here before anything is cached or broadcast.
                    if ((cancelled == false)
                            && ((fileStore == null) || (fileStore.isCancelled() == false))
                            && ((expander == null) || (expander.isCancelled() == false) ))
                    {
                        if (p != null) {
                            if (p != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);

                                // returning with a cache and an id
                                cachedPlaylist = p;
                                i.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(i);
                            }
                        } else {
                            // notify
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    } else {
                        // A cancelled load reports CANCELLED_LOADING through the error broadcast
                        // rather than PLAYLIST_NOT_LOADED.
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is treated as a load error without touching the
                    // store.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } // load playlist
            else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // Expands whatever a previous load or setCurrentPlaylist left in the shared cache.
                Playlist playlist = cachedPlaylist;
                if (playlist != null) {
                    // The id is taken before expansion so that failure broadcasts can still name
                    // the playlist.
                    String fieldsId = playlist.getId();
                    // Each of these must name an existing string-array resource; a missing extra
                    // defaults to 0, and Resources.getStringArray throws for an id that does not
                    // exist.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test when the boolean extra is true;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean autoSave = (("".equals(filename) == false)
                                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expadedPlaylist = null;
                    // A cancel flagged before expansion starts returns without building anything
                    // or touching the cache.
                    if (cancelled) {
                        // clean up
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(playlist.getId(), playlist.getName());
                            if (expander != null){
                                // acquire array resources
                                String[] filesArray = resources.getStringArray(filesResourceId);
                                String[] titlesArray = resources.getStringArray(titlesResourceId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResourceId);
                                // The expander copies the expand, shuffle and repeat modes and the
                                // owner class name from the cached playlist, then builds from the
                                // four parallel arrays.
                                expadedPlaylist = expander.setExpandMode(playlist.getExpandMode())
                                        .setShuffleMode(playlist.getShuffleMode())
                                        .setRepeatMode(playlist.getRepeatMode())
                                        .setOwnerClassName(playlist.getOwnerClassName())
                                        .addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                    .build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a playlist built after
                    // expander.cancel() is dropped rather than cached.
                    if ((expander != null) && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fieldsId);
                    } else if (expadedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);

                        if (expadedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // returning with a cache and an id
                            cachedPlaylist = expadedPlaylist;
                            // Receivers get only the id; they fetch the expanded playlist itself
                            // through getCurrentPlaylist.
                            i.putExtra(EXTRA_PLAYLIST_ID, expadedPlaylist.getId());
                            sendBroadcast(i);
                        }
                        if (autoSave) {
                            // The save runs on the same worker call after the expanded broadcast,
                            // so the status moves from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expadedPlaylist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, fieldsId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }  // expand
            else if (ACTION_SAVE.equals(action)) {
                // Set here and again inside savePlaylist; on an invalid playlist or filename it is
                // immediately replaced by ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                Playlist playlist = cachedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } // save
            else if (Audio66978_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // no status update
            }
        }
    }

    // onHandleIntent keeps the service alive until work is done.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // remember, intent can be null if service was killed and has restarted
        if ((intent != null)
            && (ACTION_CANCEL.equals(intent.getAction())))
        {
            // Handled here, on the main thread, because onHandleIntent is busy with earlier work;
            // the volatile flag and the store and expander states are what the worker checks.
            // stopSelf then leads to onDestroy, which checks the same store and expander.
            cancelled = true;

            if (fileStore != null) {
                fileStore.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent is still queued for onHandleIntent, where it changes no status.
        return super.onStartCommand(intent, flags, startId);
    }
}
