/*
 * Performs playlist loading, expansion and saving on the IntentService worker thread in answer to
 * LOAD, EXPAND and SAVE intents, and broadcasts each result. LOAD reads a file through a
 * PlaylistStore and keeps it as the static current playlist when its age is within the stale
 * period. EXPAND builds a new playlist from the current one with PlaylistExpander and four
 * string-array resources, and may then save it. SAVE writes the current playlist to a named file.
 * Every status change goes to a field and to SharedPreferences, where getPlaylistStatus and the
 * static helpers read it; CANCEL is handled on the main thread in onStartCommand by flagging the
 * store and expander in use.
 */
package app.music.classic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service to manage the creation, importing, and exporting of playlists in the
 * background.
 * 
 * @see IntentService
 */
public class Audio66954_PlaylistManager extends IntentService {
	
	/**
	 * Preference file where setStatus keeps the status name under PREF_STATUS for
	 * getPlaylistStatus to read.
	 */
	private static final String SP_DATA_NAME = "azmah.music.classic.Audio66954.PlaylistManager";
	/**
	 * 0 is Context.MODE_PRIVATE, so the stored status is private to this app.
	 */
	private static final int SP_DATA_MODE = 0;
	private static final String PREF_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = "azmah.music.classic.Audio66954.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "azmah.music.classic.Audio66954.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "azmah.music.classic.Audio66954.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "azmah.music.classic.Audio66954.PlaylistManager.action.CANCEL";
	
	private static final String ACTION_PLAYLIST_LOADED = "azmah.music.classic.Audio66954.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "azmah.music.classic.Audio66954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "azmah.music.classic.Audio66954.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "azmah.music.classic.Audio66954.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "azmah.music.classic.Audio66954.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys carry no Audio66954 part and match the keys of Audio66936_PlaylistManager.
	 */
	private static final String EXTRA_FILENAME = "azmah.music.classic.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "azmah.music.classic.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "azmah.music.classic.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STALE_PERIOD_MILLISECS = "azmah.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "azmah.music.classic.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "azmah.music.classic.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "azmah.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "azmah.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "azmah.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** One day. */
	private static final long DEFAULT_STALE_PERIOD_MILLISECS = 86400000L;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker thread. cancelled stays true for the rest of this
	 * instance's life, so a later LOAD is still read and then reported as CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStore storage;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so getCurrentPlaylist and setCurrentPlaylist share it across service instances;
	 * EXPAND and SAVE both start from it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio66954_PlaylistManager() {
		super("Audio66954_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Tries to load a {@link Playlist} from a file.
	 * 
	 * @param filename
	 *            The exact name of the file that contains the playlist data
	 *            (including file extension).
	 * @param stalePeriodMillis
	 *            The number of milliseconds that are valid to be considered
	 *            fresh. If there is an existing playlist file but its age is
	 *            older than stalePeriodMillis, the playlist will be considered
	 *            stale.
	 * @return A populated {@link Playlist}, or null if none could be loaded.
	 */
	private Playlist loadPlaylist(String filename, long stalePeriodMillis) {
		Playlist playlist = null;
		// Held in the field so a CANCEL or onDestroy can set its state to CANCELLED during load.
		storage = new PlaylistStore();
		if (storage != null) {
			try {
				long start = System.currentTimeMillis();
				
				storage.load(this, filename);
				
				if (!storage.isCancelled() && !storage.isFailed()) {
					// start is taken before load, so age includes load time. With a period of
					// 86400000, a timestamp 100000000 earlier gives an age over the period and
					// STALE; a timestamp later than start gives a negative age and STALE too. A
					// period of 0 or less disables the check.
					long age = start - storage.timestamp;
					if ((stalePeriodMillis > 0) && (age < 0 || age > stalePeriodMillis))
						setStatus(PlaylistStatus.STALE);
					else {
						// readPlaylist is called only on the fresh path; a stale file leaves the
						// result null.
						playlist = storage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (storage.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it is caught first to report
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Reads the status of PlaylistManager from SharedPreferences.
	 */
	static PlaylistStatus getPlaylistStatus(Context ctx) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctx.getSharedPreferences(SP_DATA_NAME, SP_DATA_MODE);
		// UNKNOWN is returned when nothing is stored; a stored string that matches no constant
		// makes valueOf throw IllegalArgumentException.
		if (settings != null && settings.contains(PREF_STATUS))
			s = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return s;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Attempts to serialize the {@link Playlist} and write it to disk.
	 * 
	 * @param playlist
	 *            The {@link Playlist} object to serialize.
	 * @param filename
	 *            The exact name for the file that will hold the {@link Playlist}
	 *            data (including file extension).
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Rejects a null playlist and a null or empty name with ERROR_SAVING and an ERROR
		// broadcast; SAVE reaches this when no current playlist is set.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Overwrites the load store in the field; onStartCommand can cancel it, and onDestroy
		// skips it while status is SAVING.
		storage = new PlaylistStore(playlist);
		if (storage == null)
			return;

		try {
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent i = new Intent();
			i.setAction(ACTION_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(i);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		// The field is read by broadcastError and onDestroy in this instance; the stored copy is
		// read by getPlaylistStatus.
		this.status = status;
		SharedPreferences settings = getSharedPreferences(SP_DATA_NAME, SP_DATA_MODE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so a getPlaylistStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Takes the status from the field, which is why every caller sets the failure status
		// first.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(i);
	}
	
	/**
	 * Whether the stored status says a playlist is being expanded.
	 */
	static boolean isExpanding(Context ctx) {
		return getPlaylistStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Whether the stored status says a playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(Context ctx) {
		PlaylistStatus s = getPlaylistStatus(ctx);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Whether the stored status says a playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(Context ctx) {
		PlaylistStatus s = getPlaylistStatus(ctx);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the store is not marked cancelled; a load store still pending or
		// running is.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning()))
			storage.state = TaskState.CANCELLED;
		// An expander that is pending or running is cancelled so build can stop.
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			// Stored first so isLoadingOrExpanding is true while the file is read.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the period is the one-day default; 0 or less means any readable
			// file counts as fresh.
			long stalePeriod = intent.getLongExtra(EXTRA_STALE_PERIOD_MILLISECS, DEFAULT_STALE_PERIOD_MILLISECS);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, stalePeriod);
			// After the load, the CANCEL flag, a cancelled store or an expander cancelled by an
			// earlier EXPAND all end as CANCELLED_LOADING, discarding any playlist read.
			if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Here status is STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING when the store
			// reported a cancellation.
			if (playlist == null) {
				Intent i = new Intent();
				i.setAction(ACTION_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status so receivers can tell STALE, NOT_FOUND and ERROR_LOADING
				// apart.
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(i);
			}
			else if (playlist != null) {
				Intent i = new Intent();
				i.setAction(ACTION_PLAYLIST_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before sendBroadcast so receivers that call getCurrentPlaylist see the new
				// playlist.
				this.currentPlaylist = playlist;
				i.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(i);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// With no current playlist the expand fails at once with ERROR_EXPANDING and no
			// playlist id.
			Playlist contents = currentPlaylist;
			if (contents != null) {
				String contentsId = contents.getId();
				// Each ID defaults to 0 when its extra is missing, and 0 names no resource, so all
				// four must be sent.
				int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				boolean saveAfterExpanding = false;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty name turns saving off; a null name leaves the flag as sent, and
				// savePlaylist then ends with ERROR_SAVING.
				if (!"".equals(filename))
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist playlist = null;
				// A CANCEL received earlier ends the expand before resources are read or an
				// expander is made.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, contents.getId());
					return;
				}
				else if (contents != null) {
					Resources r = getResources();
					if (r != null) {
						// Kept in the field so a CANCEL or onDestroy can cancel it during build.
						expander = new PlaylistExpander(contents.getId(), contents.getName());
						if (expander != null) {
							String[] files = r.getStringArray(fileResId);
							String[] titles = r.getStringArray(titleResId);
							String[] descriptions = r.getStringArray(descriptionResId);
							String[] trackTypes = r.getStringArray(trackTypeResId);
							
							// Expand, shuffle and repeat modes and owner class name are copied
							// from the current playlist; id and name go to the constructor, and
							// the tracks come from the four arrays.
							playlist = expander.setExpandMode(contents.getExpandMode())
									.setShuffleMode(contents.getShuffleMode())
									.setRepeatMode(contents.getRepeatMode())
									.setOwnerClassName(contents.getOwnerClassName())
									.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel during build is checked before the result, so a built playlist is
				// dropped and the current one is kept.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, contentsId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes the current one before the broadcast with
						// its id goes out.
						this.currentPlaylist = playlist;
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
						sendBroadcast(i);
					}
					
					// The save follows the EXPANDED broadcast, moving status on to SAVED or
					// ERROR_SAVING with its own broadcast.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, contentsId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// Marks the save before the current playlist is read; savePlaylist sets SAVING again
			// only after its checks pass.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread before queuing, so these flags reach the worker while it
				// is still handling an earlier intent.
				cancelled = true;
				if (storage != null)
					storage.state = TaskState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		
		// The superclass queues the CANCEL intent too, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
