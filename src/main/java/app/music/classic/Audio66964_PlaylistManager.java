/*
 * Serves load, expand and save requests for playlists on an IntentService worker thread, one
 * intent at a time, chosen by action, and announces each result with a broadcast. Successful loads
 * and expansions replace the static currentPlaylist, which SAVE writes to a file. Status values
 * pass through setStatus into both a volatile field and private preferences, which the static
 * query helpers read. CANCEL is caught in onStartCommand on the main thread to flag the active
 * store or expander and stop the service, and the worker re-checks those flags after each phase.
 */
package app.music.classic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio66964_PlaylistManager extends IntentService {
	
	/**
	 * Holds only the STATUS key, so a status written here is still readable after the service is
	 * gone.
	 */
	private static final String PLAYLIST_MGR_PREFS = "azmah.music.classic.Audio66964.PlaylistManager";
	private static final String STATUS = "STATUS";
	/**
	 * These actions are dispatched in onHandleIntent; CANCEL is also intercepted earlier in
	 * onStartCommand.
	 */
	private static final String PLAYLIST_MGR_ACTION_LOAD = "azmah.music.classic.Audio66964.PlaylistManager.action.LOAD";
	private static final String PLAYLIST_MGR_ACTION_EXPAND = "azmah.music.classic.Audio66964.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_MGR_ACTION_SAVE = "azmah.music.classic.Audio66964.PlaylistManager.action.SAVE";
	private static final String PLAYLIST_MGR_ACTION_CANCEL = "azmah.music.classic.Audio66964.PlaylistManager.action.CANCEL";
	/**
	 * Error and not-loaded broadcasts carry the status name in EXTRA_STATUS; all of them use
	 * CATEGORY_DEFAULT.
	 */
	private static final String PLAYLIST_MGR_BROADCAST_PLAYLIST_SAVED = "azmah.music.classic.Audio66964.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_MGR_BROADCAST_ERROR = "azmah.music.classic.Audio66964.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_MGR_BROADCAST_PLAYLIST_LOADED = "azmah.music.classic.Audio66964.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_MGR_BROADCAST_PLAYLIST_NOT_LOADED = "azmah.music.classic.Audio66964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_MGR_BROADCAST_PLAYLIST_EXPANDED = "azmah.music.classic.Audio66964.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_FILENAME = "azmah.music.classic.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "azmah.music.classic.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "azmah.music.classic.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Values of zero or below disable the staleness check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "azmah.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "azmah.music.classic.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "azmah.music.classic.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "azmah.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "azmah.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "azmah.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// one day
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Shared between the worker thread and main-thread callbacks, hence volatile; each load or
	 * save swaps in a new store.
	 */
	private volatile PlaylistStore loader;
	private volatile PlaylistExpander expander;
	/**
	 * Static and shared with getCurrentPlaylist and setCurrentPlaylist callers; only a successful
	 * LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Raised by CANCEL and never reset, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
		
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the load succeeded, was not cancelled and is within maxAge; on null the
	 * status says why: STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new PlaylistStore();
		if (loader != null) {
			try {				
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the load was cancelled or failed, null is returned. A failure sets
				// ERROR_LOADING; a cancellation leaves the status as the caller set it.
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!(loader.isCancelled() || loader.isFailed())) {
					long age = now - loader.timestamp;
					// Example: maxAge 3600000 and a timestamp 4000000 ms before now gives an age
					// of 4000000, over the limit, so STALE is set and readPlaylist is skipped.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// An IOException from readPlaylist skips FRESH and lands in the
						// ERROR_LOADING catch.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}			
			} catch (FileNotFoundException e) {
				// Must come before the IOException catch, its superclass; a missing file becomes
				// NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}	
		return playlist;	
	}
	
	/**
	 * UNKNOWN when the key is absent; otherwise the stored name, which only setStatus writes.
	 */
	static PlaylistStatus getPlaylistStatus(Context context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MGR_PREFS, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		} 
		return status;
	}
			
	static void setCurrentPlaylist(Playlist currentPlaylist) {		
		Audio66964_PlaylistManager.currentPlaylist = currentPlaylist;
	}
			
	/**
	 * Any of a null playlist, a null or empty filename, or an IOException from save leaves saved
	 * false and leads to ERROR_SAVING plus an error broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {			
			// Repeated because EXPAND with save calls here directly; SAVING keeps onDestroy from
			// cancelling the store.
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistStore(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);					
				// Status is stored before the broadcast, so receivers that call getPlaylistStatus see
				// SAVED.
				setStatus(PlaylistStatus.SAVED);
				saved = true;
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_MGR_BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);					
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
		
	/**
	 * commit blocks until written, so later broadcasts and other components reading preferences
	 * see this value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MGR_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}
		
	/**
	 * Sends whatever status is current, so callers set it first; null arguments are simply
	 * omitted.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MGR_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	 	
	/**
	 * Reads preferences, not the field, so it works without a live instance.
	 */
	static boolean isExpanding(Context context) {
		PlaylistStatus status = getPlaylistStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(Context context) {
		PlaylistStatus status = getPlaylistStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(Context context) {
		PlaylistStatus status = getPlaylistStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The name labels the worker thread that runs onHandleIntent for each queued intent in turn.
	 */
	public Audio66964_PlaylistManager() {
		super("Audio66964_PlaylistManager");
	}
	
	@Override
	public void onCreate() {		
		super.onCreate();
	}
	
	/**
	 * A save in progress is not interrupted; otherwise a pending or running store is flagged, and
	 * a pending or running expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = TaskState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * CANCEL also arrives here after onStartCommand has handled it, and needs nothing more.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (PLAYLIST_MGR_ACTION_LOAD.equals(action)) {
				// Stored before validation, so an empty filename ends as ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of the cancelled field, the store's state or a leftover expander's state
					// turns the result into CANCELLED_LOADING, and a loaded playlist is discarded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Stored as current before PLAYLIST_LOADED is sent, so receivers can fetch
						// it at once.
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(PLAYLIST_MGR_BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							// Reached on STALE, NOT_FOUND or ERROR_LOADING, whichever loadPlaylist
							// set.
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_MGR_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}					
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (PLAYLIST_MGR_ACTION_EXPAND.equals(action)) {
				// Requires currentPlaylist as the seed; without one the request fails with
				// ERROR_EXPANDING and no ids.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist seed = currentPlaylist;
				if (seed != null) {
					String seedId = seed.getId();
					Playlist playlist = null;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int structureResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// null is not equal to the empty string, so a missing filename still reads the
					// flag and the later save fails with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// An early cancel is reported here without returning; the else skips the
					// build, and the check below sees CANCELLED_EXPANDING already set and sends
					// nothing more.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, seed.getId());
					} else if (seed != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Each request gets a fresh expander with the seed's id, name and
							// modes, filled from four string-array resources.
							expander = new PlaylistExpander(seed.getId(), seed.getName());
							if (expander != null) { 
								// Each id must name an existing string array; a missing extra
								// gives 0, which getStringArray cannot resolve.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] structure = resources.getStringArray(structureResId);
								playlist = expander.setExpandMode(seed.getExpandMode())
										.setShuffleMode(seed.getShuffleMode())
										.setRepeatMode(seed.getRepeatMode())
										.setOwnerClassName(seed.getOwnerClassName())
										.addTracks(files, titles, descriptions, structure)
										.build();
							}
						}
					}
					// The status test stops a second broadcast when the early check has already
					// reported the cancel.
					if (cancelled || (expander != null && expander.isCancelled())) {
						if (status != PlaylistStatus.CANCELLED_EXPANDING) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, seedId);
						}
					} else {
						// The expanded playlist is published and broadcast first, then saved if
						// asked, so a failed save does not undo it.
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(PLAYLIST_MGR_BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
								sendBroadcast(broadcast);							
							}
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							} 
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, seedId);
						}
					}					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (PLAYLIST_MGR_ACTION_SAVE.equals(action)) {
				// Saves currentPlaylist; a null playlist or a missing filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (PLAYLIST_MGR_ACTION_CANCEL.equals(action)) {
				
			}
		}
	}
	
	/**
	 * Called on the main thread as each intent arrives, so a CANCEL acts at once instead of
	 * waiting behind the request the worker is running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (PLAYLIST_MGR_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}		
				stopSelf();
			} 
		}
		// The intent is still queued afterwards, so CANCEL also reaches onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}	
};
