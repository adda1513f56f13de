package app.music.classic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads, expands and saves playlists on a background thread
 * and broadcasts the result to any listeners.
 * 
 * Audio66931_PlaylistManager broadcasts a:
 * "azmah.music.classic.Audio66931.PlaylistManager.broadcast.PLAYLIST_LOADED"
 * broadcast when a playlist has been loaded,
 * "azmah.music.classic.Audio66931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
 * broadcast when a playlist could not be loaded,
 * "azmah.music.classic.Audio66931.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
 * broadcast, with the playlist id, when a playlist has been expanded,
 * "azmah.music.classic.Audio66931.PlaylistManager.broadcast.PLAYLIST_SAVED"
 * broadcast when a playlist has been saved and
 * "azmah.music.classic.Audio66931.PlaylistManager.broadcast.ERROR"
 * broadcast when a request failed or was cancelled.
 * 
 * @see Playlist
 * @see PlaylistStore
 */
public class Audio66931_PlaylistManager extends IntentService
{
	/**
	 * Used both as the shared preferences file name and as the prefix of every action and
	 * broadcast, so each numbered manager keeps its own stored status and answers only its own
	 * intents.
	 */
	static final String PREFERENCES = "azmah.music.classic.Audio66931.PlaylistManager";
	// Intent extras share a prefix that does not carry the service number.
	static final String EXTRA_PREFIX = "azmah.music.classic.PlaylistManager";

	static final String CANCEL = PREFERENCES + ".action.CANCEL";
	static final String LOAD = PREFERENCES + ".action.LOAD"; //$NON-NLS-1$
	static final String EXPAND = PREFERENCES + ".action.EXPAND"; //$NON-NLS-1$
	static final String SAVE = PREFERENCES + ".action.SAVE"; //$NON-NLS-1$

	static final String PLAYLIST_SAVED = PREFERENCES +
		".broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
	static final String PLAYLIST_LOADED = PREFERENCES +
		".broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	static final String PLAYLIST_NOT_LOADED = PREFERENCES +
		".broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	static final String PLAYLIST_EXPANDED = PREFERENCES +
		".broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	static final String PLAYLIST_ERROR = PREFERENCES + ".broadcast.ERROR"; //$NON-NLS-1$

	static final String STATUS = EXTRA_PREFIX + ".extra.STATUS"; //$NON-NLS-1$
	static final String PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID"; //$NON-NLS-1$
	public static final String FILENAME = EXTRA_PREFIX + ".extra.FILENAME"; //$NON-NLS-1$
	public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX +
		".extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	public static final String FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID"; //$NON-NLS-1$
	public static final String TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID"; //$NON-NLS-1$
	public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
		".extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX +
		".extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
		".extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

	volatile private PlaylistStore fileStore;
	volatile private PlaylistExpander expander;
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	volatile private boolean cancelled;
	/**
	 * Static so it outlives each service instance; EXPAND and SAVE work on whatever an earlier
	 * LOAD or EXPAND left here, and each numbered manager class keeps its own.
	 */
	private static Playlist currentPlaylist;

	public Audio66931_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio66931_PlaylistManager"); //$NON-NLS-1$
	}

	/**
	 * The currently loaded playlist, possibly null.
	 * 
	 * @return the playlist, possibly null.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Return the status saved in the preferences, or UNKNOWN if none has been
	 * saved.
	 * 
	 * @param manager
	 *            the parent manager preferences to lookup.
	 * @return the status to display to a client UI.
	 */
	static PlaylistStatus getPlaylistStatus(Context manager)
	{
		// Stays UNKNOWN when no status has been stored yet.
		PlaylistStatus managerStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = manager.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains("STATUS"))
			{
				String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// The stored value is written only by setStatus from name(), so valueOf finds it;
				// a name that is not a PlaylistStatus constant would throw
				// IllegalArgumentException.
				managerStatus = PlaylistStatus.valueOf(statusName);
			}
		}
		return managerStatus;
	}

	/**
	 * Internal method to set the current playlist.
	 * 
	 * @param playlist
	 *            the playlist that is now current.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Save the current playlist to the file, setting the new status. If there
	 * is no current playlist or an error occurs then an error broadcast is
	 * sent.
	 * 
	 * @param playlist
	 *            the non-null current playlist or an error is broadcast.
	 * @param filename
	 *            the non empty playlist filename or an error is broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, skips writing and ends in ERROR_SAVING
		// below.
		if (playlist != null && filename != null && !"".equals(filename)) //$NON-NLS-1$
		{
			// While the status is SAVING, onDestroy leaves the store alone, so a write in progress
			// is not marked cancelled.
			setStatus(PlaylistStatus.SAVING);
			fileStore = new PlaylistStore(playlist);
			if (fileStore == null)
				return;
			try
			{
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(FILENAME, filename);
				sendBroadcast(broadcastIntent);
				// Returning here keeps a successful save from falling through to the error
				// broadcast.
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		// Notify listeners an error has occurred saving the playlist.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set the status in the preferences and locally.
	 * 
	 * @param managerStatus
	 *            the new status
	 */
	private void setStatus(PlaylistStatus managerStatus)
	{
		// The field is set first because broadcastError reads it for the STATUS extra.
		this.status = managerStatus;
		SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (settings != null)
		{
			// Save the status.
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				// The key must match the one read by getStatus; it is the literal "STATUS", not
				// the STATUS extra name.
				editor.putString("STATUS", managerStatus.name());
				// commit writes synchronously, so a client calling getStatus after a broadcast
				// sees the status set before it.
				editor.commit();
			}
		}
	}

	/**
	 * A convenience method to broadcast an error.
	 * 
	 * @param filename
	 *            the filename if not null.
	 * @param playlistId
	 *            the playlist id if not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status at the time of the call, so callers set the error or cancelled status
		// first.
		broadcastIntent.putExtra(STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Check if the manager is in the process of expanding.
	 * 
	 * @param manager
	 *            the parent manager.
	 * @return true if the manager is expanding, false otherwise.
	 */
	static boolean isExpanding(Context manager)
	{
		PlaylistStatus status = getPlaylistStatus(manager);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if the manager is in the process of loading or expanding.
	 * 
	 * @param manager
	 *            the parent manager.
	 * @return true if the manager is loading or expanding.
	 */
	static boolean isLoadingOrExpanding(Context manager)
	{
		PlaylistStatus status = getPlaylistStatus(manager);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if the manager is in the process of saving or expanding.
	 * 
	 * @param manager
	 *            the parent manager.
	 * @return true if the manager is saving or expanding.
	 */
	static boolean isSavingOrExpanding(Context manager)
	{
		PlaylistStatus status = getPlaylistStatus(manager);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && fileStore != null &&
			(fileStore.isRunning() || fileStore.isPending()))
		{
			fileStore.state = TaskState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save requests and broadcasts the result.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The intent may be null when the service is restarted; there is nothing to handle then.
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			// Load a previously saved playlist.
			String filename = intent.getStringExtra(FILENAME);
			// Defaults to one day: 24 * 60 * 60 * 1000 = 86,400,000 ms. A value of 0 or less turns
			// off the age check in loadPlaylist.
			long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
			if (filename != null && !"".equals(filename)) //$NON-NLS-1$
			{
				Playlist playlist = loadPlaylist(filename, maxAge);
				// cancelled is only ever set to true in this class, so after a CANCEL every later
				// LOAD on the same instance also ends here.
				if (cancelled || (fileStore != null && fileStore.isCancelled()) ||
					(expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null)
				{
					Playlist currentPlaylist = playlist;
					if (currentPlaylist != null)
					{
						// Broadcast the playlist to listeners.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only on success, and before the
						// broadcast so a listener calling getCurrentPlaylist sees the new one.
						setCurrentPlaylist(currentPlaylist);
						broadcastIntent.putExtra(FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// Notify listeners the list could not be loaded.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING,
					// tells listeners why nothing was loaded.
					broadcastIntent.putExtra(STATUS, status.name());
					broadcastIntent.putExtra(FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}
			}
			else
			{
				// Reached when the filename extra is missing or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			if (playlist != null)
			{
				// Taken before expanding so the error broadcasts below can still name the
				// playlist.
				String playlistId = playlist.getId();
				// All four array ids must be supplied; the default 0 is not a valid resource id
				// and getStringArray throws Resources.NotFoundException for it.
				int filesResourceId = intent.getIntExtra(FILES_RES_ID, 0);
				int titlesResourceId = intent.getIntExtra(TITLES_RES_ID, 0);
				int descriptionResourceId = intent.getIntExtra(DESCRIPTIONS_RES_ID,	0);
				int trackTypesResourceId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(FILENAME);
				// A missing filename passes this test, so the later save sees a null filename and
				// ends in ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.getId());
					return;
				}
				else if (playlist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						expander = new PlaylistExpander(playlist.getId(), playlist.getName());
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descriptionResourceId);
							String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							expandedPlaylist = expander.setExpandMode(playlist.getExpandMode())
									.setShuffleMode(playlist.getShuffleMode())
									.setRepeatMode(playlist.getRepeatMode())
									.setOwnerClassName(playlist.getOwnerClassName())
									.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked before the result so an expansion cancelled from onStartCommand is
				// reported as cancelled even if build returned a playlist.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null)
					{
						// Broadcast to listeners.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so listeners reading getCurrentPlaylist get the
						// expanded playlist.
						setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.getId());
						sendBroadcast(broadcastIntent);
					}
					// Runs after the EXPANDED broadcast, so listeners see PLAYLIST_EXPANDED first
					// and then PLAYLIST_SAVED or an error.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				}
				else
				{
					// Notify listeners that the playlist could not be expanded.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				// There is no current playlist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Save the current playlist to the filename specified by the
			// client.
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (CANCEL.equals(action))
		{
			// Do nothing. This is handled at the start command level where
			// the cancelled flag is set.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
		// takes queued intents one at a time on the worker thread; a CANCEL handled only there
		// would wait behind the request it should stop.
		if (intent != null && CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (fileStore != null)
				fileStore.state = TaskState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued; if it is handled, the empty CANCEL
		// branch in onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Load the stored playlist file, returning null on an error, if no file
	 * exists or if the file is older than the maximum age.
	 * 
	 * @param fileLocation
	 *            the file location.
	 * @param maxAge
	 *            the maximum age in milliseconds, or 0 or less for no limit.
	 * @see PlaylistStore
	 */
	private Playlist loadPlaylist(String fileLocation, long maxAge)
	{
		Playlist playlist = null;
		fileStore = new PlaylistStore();
		if (fileStore != null)
		{
			// The FileNotFoundException handler must come before the IOException one, since it is
			// a subclass; swapping them does not compile.
			try
			{
				// Taken before opening so the time spent opening does not count towards the file's
				// age.
				long now = System.currentTimeMillis();
				fileStore.load(this, fileLocation);
				// A store cancelled after opening gives null without setting a new status; a failed
				// one sets ERROR_LOADING.
				if (!fileStore.isCancelled() && !fileStore.isFailed())
				{
					long timestamp = fileStore.timestamp;
					long diff = now - timestamp;
					// A negative difference means a timestamp in the future and counts as stale.
					// With maxAge 86,400,000, a file written 90,000,000 ms ago is STALE.
					if (maxAge > 0L && (diff < 0 || diff > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = fileStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (fileStore.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
}
