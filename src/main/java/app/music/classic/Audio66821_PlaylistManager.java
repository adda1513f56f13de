/*
 * Runs a background service that loads, expands and saves a playlist on LOAD, EXPAND, SAVE and
 * CANCEL intents, and reports each outcome as a broadcast. onHandleIntent takes one intent at a
 * time on the IntentService worker thread. onStartCommand sees CANCEL on the main thread first and
 * flags the running store or expander, so the worker can notice it. A loaded or expanded playlist
 * is kept in a static field that EXPAND and SAVE read later, so a LOAD or setCurrentPlaylist must
 * come first. Every status change goes through setStatus, which mirrors it into private shared
 * preferences for the static query methods.
 */
package app.music.classic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio66821_PlaylistManager extends IntentService {

  /**
   * Written by CANCEL on the main thread and read by the worker, hence volatile; once set it stays
   * true for this service instance.
   */
  private volatile boolean cancelled;

  /**
   * In-memory copy of the last status given to setStatus; broadcasts and onDestroy read this
   * field, not the preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Replaced on each load or save, so CANCEL and onDestroy act on the one in flight.
   */
  private volatile PlaylistStore storage;

  /**
   * Holds the expander of the latest EXPAND request, so onStartCommand and onDestroy can cancel it
   * while build runs.
   */
  private volatile PlaylistExpander expander;

  /**
   * Static, so it is shared across instances and outlives the service; LOAD and EXPAND replace it
   * only on success.
   */
  private static Playlist currentPlaylist;

  public Audio66821_PlaylistManager() {
    super("Audio66821_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns null when the file is stale, missing or unreadable, or when the store reports
   * cancelled or failed. A failure sets ERROR_LOADING; on cancellation the status stays LOADING.
   */
  private Playlist loadPlaylist(String location, long maxAgeMillisecs) {
    Playlist loadedPlaylist = null;
    // Assigned to the field before load starts, so a CANCEL arriving meanwhile can mark this store
    // cancelled.
    storage = new PlaylistStore();
    if (storage != null) {
      try {
        // The clock is read before load, so the age is measured from when loading began, not after
        // a slow read.
        long atTheTimeOfLoading = System.currentTimeMillis();
        storage.load(this, location);
        if ((!storage.isCancelled()) && (!storage.isFailed())) {
          long ageMillisecs = atTheTimeOfLoading - storage.timestamp;
          // With maxAgeMillisecs 86400000 and a timestamp 90000000 ms before the start, the age is
          // 90000000 and the file is STALE; a timestamp after the start gives a negative age and
          // is also stale; a maxAgeMillisecs of 0 or less turns the check off.
          boolean fileTooOld =
              ((maxAgeMillisecs > 0L) && ((ageMillisecs < 0L) || (ageMillisecs > maxAgeMillisecs)));
          if (fileTooOld) {
            setStatus(PlaylistStatus.STALE);
          } else {
            loadedPlaylist = storage.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        } else if (storage.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return loadedPlaylist;
  }

  /**
   * Reads the status that setStatus persisted, so any component can query it through its own
   * Context; UNKNOWN comes back when nothing is stored yet.
   */
  static PlaylistStatus getPlaylistStatus(Context contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
        "azmah.music.classic.Audio66821.PlaylistManager", MODE_PRIVATE);
    if ((sharedPrefs != null) && sharedPrefs.contains("STATUS")) {
      // The stored string is the enum name written by setStatus, and valueOf maps it back to the
      // constant.
      status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
          PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, a null location or an empty location fails with ERROR_SAVING before any store
   * is made; otherwise the outcome is SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with
   * an error broadcast.
   */
  private void savePlaylist(Playlist playlistToSave, String location) {
    if ((playlistToSave == null) || (location == null) || "".equals(location)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(location, null);
    } else {
      // Set here as well as by the SAVE action, because EXPAND calls this method directly after
      // EXPANDED; onDestroy checks SAVING to spare the store.
      setStatus(PlaylistStatus.SAVING);
      storage = new PlaylistStore(playlistToSave);
      if (storage == null) {
        return;
      }
      try {
        storage.save(this, location);
        setStatus(PlaylistStatus.SAVED);
        Intent savedEvent = new Intent();
        savedEvent.setAction("azmah.music.classic.Audio66821.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedEvent.addCategory(Intent.CATEGORY_DEFAULT);
        savedEvent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", location);
        sendBroadcast(savedEvent);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(location, null);
      }
    }
  }

  /**
   * The field is set first because broadcastError and the not-loaded event read it. commit()
   * writes synchronously, so getPlaylistStatus sees the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // Same preferences file and STATUS key as getPlaylistStatus; the two must stay in step.
    SharedPreferences sharedPrefs =
        getSharedPreferences("azmah.music.classic.Audio66821.PlaylistManager", MODE_PRIVATE);
    if (sharedPrefs != null) {
      SharedPreferences.Editor ed = sharedPrefs.edit();
      if (ed != null) {
        ed.putString("STATUS", status.name());
        ed.commit();
      }
    }
  }

  /**
   * The STATUS extra is read from the field, so the failing status must be set before this call;
   * location and playlist ID are added only when non-null.
   */
  private void broadcastError(String location, String playlistId) {
    Intent errorEvent = new Intent();
    errorEvent.setAction("azmah.music.classic.Audio66821.PlaylistManager.broadcast.ERROR");
    errorEvent.addCategory(Intent.CATEGORY_DEFAULT);
    errorEvent.putExtra("azmah.music.classic.PlaylistManager.extra.STATUS", status.name());
    if (location != null) {
      errorEvent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", location);
    }
    if (playlistId != null) {
      errorEvent.putExtra("azmah.music.classic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(errorEvent);
  }

  /**
   * These checks read the persisted status on each call, so they answer from any Context even when
   * the service is not running.
   */
  static boolean isExpanding(Context contextWrapper) {
    return getPlaylistStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(Context contextWrapper) {
    PlaylistStatus status = getPlaylistStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(Context contextWrapper) {
    PlaylistStatus status = getPlaylistStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish
    if (status != PlaylistStatus.SAVING) {
      // The store is cancelled by writing its state field, as onStartCommand does.
      if ((storage != null) && (storage.isPending() || storage.isRunning())) {
        storage.state = TaskState.CANCELLED;
      }
    }
    // Ask a pending or running expansion to stop
    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Runs on the worker thread for each queued intent; a null intent, a missing action or an
   * unknown action does nothing, and CANCEL is ignored here because onStartCommand already acted
   * on it.
   */
  @Override
  protected void onHandleIntent(Intent args) {
    if (args != null) {
      final String action = args.getAction();
      if ("azmah.music.classic.Audio66821.PlaylistManager.action.LOAD".equals(action)) {
        // LOADING is stored first, so isLoadingOrExpanding reports the request while the file is
        // read.
        setStatus(PlaylistStatus.LOADING);
        String location = args.getStringExtra("azmah.music.classic.PlaylistManager.extra.FILENAME");
        // Without the extra, the maximum age is 86400000 ms, that is 24 hours.
        long maxAgeMillisecs =
            args.getLongExtra("azmah.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((location == null) || "".equals(location)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(location, null);
        } else {
          Playlist loadedPlaylist = loadPlaylist(location, maxAgeMillisecs);
          // Checked after loadPlaylist returns: the flag covers a CANCEL that arrived before this
          // intent was dequeued, and the store covers one during the load. It overrides the status
          // loadPlaylist set.
          boolean cancelledByUser = cancelled
              || ((storage != null) && storage.isCancelled())
              || ((expander != null) && expander.isCancelled());
          if (cancelledByUser) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(location, null);
          } else {
            if (loadedPlaylist != null) {
              if (loadedPlaylist != null) {
                Intent loadedEvent = new Intent();
                loadedEvent.setAction("azmah.music.classic.Audio66821.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedEvent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = loadedPlaylist;
                loadedEvent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", location);
                sendBroadcast(loadedEvent);
              }
            } else {
              // The STATUS extra is the status loadPlaylist left: STALE, NOT_FOUND or
              // ERROR_LOADING.
              Intent notLoadedEvent = new Intent();
              notLoadedEvent.setAction("azmah.music.classic.Audio66821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notLoadedEvent.addCategory(Intent.CATEGORY_DEFAULT);
              notLoadedEvent.putExtra("azmah.music.classic.PlaylistManager.extra.STATUS", status.name());
              notLoadedEvent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", location);
              sendBroadcast(notLoadedEvent);
            }
          }
        }
      } else if ("azmah.music.classic.Audio66821.PlaylistManager.action.EXPAND".equals(action)) {
        // EXPAND works on the playlist left by the last LOAD or setCurrentPlaylist; with none, it
        // fails at once with no playlist ID.
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist raw = currentPlaylist;
        if (raw == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          // The ID is taken now, so the failure broadcasts below can name the raw playlist.
          final String rawId = raw.getId();
          // Each resource ID is 0 when its extra is absent.
          int stringsResourceId =
              args.getIntExtra("azmah.music.classic.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResourceId =
              args.getIntExtra("azmah.music.classic.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResourceId =
              args.getIntExtra("azmah.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResourceId =
              args.getIntExtra("azmah.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String playlistStore = args.getStringExtra("azmah.music.classic.PlaylistManager.extra.FILENAME");
          // A null filename still passes the empty-string test, so SAVE_AFTER_EXPANDING with no
          // filename reaches savePlaylist, which then reports ERROR_SAVING.
          boolean saveAfterExpand = (!"".equals(playlistStore) && args
              .getBooleanExtra("azmah.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

          final Playlist expanded;
          // A CANCEL received earlier makes this request return before any resources are read.
          if (cancelled) {
            expanded = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, raw.getId());
            return;
          } else if (raw == null) {
            expanded = null;
          } else {
            Resources resources = getResources();
            if (resources == null) {
              expanded = null;
            } else {
              // Stored in the field before building, so CANCEL or onDestroy can reach it during
              // build.
              expander = new PlaylistExpander(raw.getId(), raw.getName());
              if (expander == null) {
                expanded = null;
              } else {
                String[] files = resources.getStringArray(stringsResourceId);
                String[] titles = resources.getStringArray(titlesResourceId);
                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                // The result keeps the raw playlist's expand, shuffle and repeat modes and owner
                // class name, with tracks from the four resource arrays.
                expanded =
                    expander.setExpandMode(raw.getExpandMode()).setShuffleMode(raw.getShuffleMode())
                        .setRepeatMode(raw.getRepeatMode()).setOwnerClassName(raw.getOwnerClassName())
                        .addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel seen during build overrides whatever build returned.
          boolean cancelledByUser = ((expander != null) && expander.isCancelled());
          if (cancelledByUser) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, rawId);
          } else {
            if (expanded != null) {
              setStatus(PlaylistStatus.EXPANDED);
              if (expanded != null) {
                Intent loadedEvent = new Intent();
                loadedEvent.setAction("azmah.music.classic.Audio66821.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                loadedEvent.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the raw one, so a later SAVE writes the expanded
                // form.
                currentPlaylist = expanded;
                loadedEvent.putExtra("azmah.music.classic.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
                sendBroadcast(loadedEvent);
              }
              // The save runs after the EXPANDED broadcast on the same worker thread, so listeners
              // hear of the expansion before SAVING is set.
              if (saveAfterExpand) {
                savePlaylist(expanded, playlistStore);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, rawId);
            }
          }
        }
      } else if ("azmah.music.classic.Audio66821.PlaylistManager.action.SAVE".equals(action)) {
        // Saves whatever the static playlist holds at this moment; if it is null, savePlaylist
        // reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlistToSave = currentPlaylist;
        final String location = args.getStringExtra("azmah.music.classic.PlaylistManager.extra.FILENAME");
        savePlaylist(playlistToSave, location);
      } else if ("azmah.music.classic.Audio66821.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued, which lets CANCEL reach
   * work the worker thread is already doing.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Check if a cancellation is called for
    if (intent != null) {
      String action = intent.getAction();
      if ("azmah.music.classic.Audio66821.PlaylistManager.action.CANCEL".equals(action)) {
        // The flag stops requests still queued; marking the store and expander stops the one
        // running.
        cancelled = true;
        if (storage != null) {
          storage.state = TaskState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stopping leads to onDestroy, which repeats the cancel for anything still pending or
        // running.
        stopSelf();
      }
    }
    // Carry on like a normal service
    return super.onStartCommand(intent, flags, startId);
  }
}
