/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each outcome as a broadcast. LOAD keeps a stored playlist only if its age is within a
 * limit. EXPAND rebuilds the shared current playlist from four string-array resources and can save
 * the result, and SAVE writes the current playlist to a named file. A PlaylistStatus is kept in a
 * field and in private SharedPreferences, so the static getPlaylistStatus and its helpers let
 * other components poll progress. A CANCEL intent is handled at once in onStartCommand by setting
 * a flag and cancelling the active store and expander.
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
 * 
 * Audio66957_PlaylistManager - an IntentService that loads, expands and saves
 * individual playlists and reports the outcome through broadcasts.
 */
public class Audio66957_PlaylistManager extends IntentService {
	/**
	 * Written only by onStartCommand on the main thread and read on the worker, hence volatile; it
	 * is never reset in this class, so it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the stored preference; broadcastError, the PLAYLIST_NOT_LOADED broadcast and
	 * onDestroy read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Holds the latest load or save task; each loadPlaylist and savePlaylist call replaces it, so
	 * a cancel reaches only the newest one.
	 */
	private volatile PlaylistStore playlistFile;
	
	/**
	 * Builder for the running EXPAND, kept in a field so onStartCommand and onDestroy can cancel
	 * it from another thread.
	 */
	private volatile PlaylistExpander expander;
	
	/**
	 * Static, so it survives across service instances: LOAD and a successful EXPAND replace it,
	 * EXPAND and SAVE read it, and other code uses getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio66957_PlaylistManager() {
		super("Audio66957_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the file loads and is fresh. Status is then NOT_FOUND, STALE or
	 * ERROR_LOADING, or stays LOADING if the load is cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs){
		Playlist playlist = null;
		
		playlistFile = new PlaylistStore();
		if (playlistFile != null){
			try {
				// Captured before the load, so read time does not count toward the age.
				long currentTime = System.currentTimeMillis();

				playlistFile.load(this, filename);
				if (! playlistFile.isCancelled() && ! playlistFile.isFailed()) {
					// Example: a store written 3,000 ms before currentTime with a limit of
					// 86,400,000 gives age 3,000 and is FRESH; a timestamp later than currentTime
					// gives a negative age and is STALE unless the limit is non-positive.
					long age = currentTime - playlistFile.timestamp;
					// a non-positive maximum age means any stored copy is fresh
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (! playlistFile.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// no big deal.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe){
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}						
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever committed; valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus getPlaylistStatus(Context context){
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("azmah.music.classic.Audio66957.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")){
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			currentStatus = PlaylistStatus.valueOf(statusStr);
		}
		return currentStatus;
	}
	
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves the playlist and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty filename,
	 * or an IOException leads to ERROR_SAVING plus an ERROR broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		if (playlist != null && filename != null && ! "".equals(filename)){
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new PlaylistStore(playlist);
			if (playlistFile != null){
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent i = new Intent();
					i.setAction("azmah.music.classic.Audio66957.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("azmah.music.classic.PlaylistManager."
							+ "extra.FILENAME", filename);
					sendBroadcast(i);
					// This return bypasses the ERROR_SAVING step below, which only rejected or
					// failed saves reach.
					return;
				} catch (IOException ioe){
					ioe.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so getPlaylistStatus sees the new status as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;

		SharedPreferences prefs = this.getSharedPreferences("azmah.music.classic.Audio66957.PlaylistManager", MODE_PRIVATE);
		if (prefs != null){
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null){
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}		
	}
	
	/**
	 * The STATUS extra comes from the status field, so each caller calls setStatus first; filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent i = new Intent();
		i.setAction("azmah.music.classic.Audio66957.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("azmah.music.classic.PlaylistManager."
				+ "extra.STATUS", status.name());
		if (filename != null)
			i.putExtra("azmah.music.classic.PlaylistManager."
					+ "extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("azmah.music.classic.PlaylistManager."
					+ "extra.PLAYLIST_ID", playlistId);
		sendBroadcast(i);
	}
	
	static boolean isExpanding(Context context){
		return getPlaylistStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING makes both this check and isSavingOrExpanding true.
	 */
	static boolean isLoadingOrExpanding(Context context){
		PlaylistStatus status = getPlaylistStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(Context context){
		PlaylistStatus status = getPlaylistStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * An unfinished store is cancelled only when the status is not SAVING, so a save in progress
	 * runs to its end; an unfinished expander is always cancelled.
	 */
	@Override
	public void onDestroy(){
		if ( status != PlaylistStatus.SAVING && 
				playlistFile != null && 
				(playlistFile.isPending() || playlistFile.isRunning())) 
			playlistFile.state = TaskState.CANCELLED;
		
		if ( expander != null && 
				(expander.isPending() || expander.isRunning())) 
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("azmah.music.classic.Audio66957.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String assetFile = 
						intent.getStringExtra("azmah.music.classic.PlaylistManager.extra.FILENAME");
				// Falls back to 86,400,000 ms when the extra is missing; zero or less accepts a
				// stored copy of any age.
				final long maxAgeMillisecs = intent.getLongExtra(
						"azmah.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						(long) 86400000 );
				if (assetFile == null || "".equals(assetFile)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(assetFile, null);

				} else {

					final Playlist playlist = 
							loadPlaylist(assetFile, maxAgeMillisecs);

					// A cancel overrides the result, so a playlist that loaded before the CANCEL
					// arrived is discarded and never made current.
					if ( cancelled || 
							(playlistFile != null && playlistFile.isCancelled()) ||
							(expander != null && expander.isCancelled()) ){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(assetFile, null);

					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction("azmah.music.classic.Audio66957.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored as the shared current playlist before broadcasting, so
							// receivers can read it through getCurrentPlaylist.
							currentPlaylist = playlist;
							i.putExtra("azmah.music.classic.PlaylistManager."
									+ "extra.FILENAME", assetFile);
							sendBroadcast(i);
						}
					} else {
						// No playlist was produced, and the STATUS extra, such as NOT_FOUND or
						// STALE, tells receivers why.
						Intent i = new Intent();	
						i.setAction("azmah.music.classic.Audio66957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("azmah.music.classic.PlaylistManager."
								+ "extra.STATUS", status.name());
						i.putExtra("azmah.music.classic.PlaylistManager."
								+ "extra.FILENAME", assetFile);
						sendBroadcast(i);
					}
				}

			} else if ("azmah.music.classic.Audio66957.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Snapshot taken once, so a setCurrentPlaylist call during expansion does not
				// affect what is built.
				Playlist tmpPlaylist = currentPlaylist;
				if (tmpPlaylist != null){
					String playlistId = tmpPlaylist.getId();
					
					boolean autoSave = false;
					
					// The four id extras default to 0, and getStringArray throws
					// Resources.NotFoundException for an id with no string-array resource, so all
					// four are required.
					int filesResId = 
							intent.getIntExtra("azmah.music.classic.PlaylistManager."
									+ "extra.FILES_RES_ID", 0);
					int titlesResId = 
							intent.getIntExtra("azmah.music.classic.PlaylistManager."
									+ "extra.TITLES_RES_ID", 0);
					int descriptionsResId = 
							intent.getIntExtra("azmah.music.classic.PlaylistManager."
									+ "extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = 
							intent.getIntExtra("azmah.music.classic.PlaylistManager."
									+ "extra.TRACK_TYPES_RES_ID", 0);
					
					final String assetFile = 
							intent.getStringExtra("azmah.music.classic.PlaylistManager."
									+ "extra.FILENAME");
					// A null filename passes this test, so autoSave can be set; savePlaylist then
					// fails the null name with ERROR_SAVING.
					if (! "".equals(assetFile))
						autoSave = intent.getBooleanExtra(
								"azmah.music.classic.PlaylistManager."
										+ "extra.SAVE_AFTER_EXPANDING", 
										false);
					
					// Returns at once, so no expander is built and the final checks below are
					// skipped.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, tmpPlaylist.getId());
						return;
						
					} else if (tmpPlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null){ 
							expander = new PlaylistExpander(tmpPlaylist.getId(), 
									tmpPlaylist.getName());
							
							if (expander != null){
								String[] files = resources.getStringArray(
										filesResId);
								
								String[] titles = resources.getStringArray(
										titlesResId);
								
								String[] descriptions = 
										resources.getStringArray(
												descriptionsResId);

								String[] trackTypes = resources.getStringArray(
										trackTypesResId);
								
								// Keeps the current playlist's id, name and modes, and takes
								// the tracks from the four arrays.
								playlist = expander.setExpandMode(tmpPlaylist.getExpandMode())
										.setShuffleMode(tmpPlaylist.getShuffleMode())
										.setRepeatMode(tmpPlaylist.getRepeatMode())
										.setOwnerClassName(tmpPlaylist.getOwnerClassName())
										.addTracks(files, titles, descriptions, 
												trackTypes).
										build();
							}
						}
					} 
					// Reached only if the flag was clear above, so a cancel found here came
					// through the expander during the build.
					if ( expander != null && expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					} else if (playlist != null){
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction("azmah.music.classic.Audio66957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared current playlist before the broadcast and before
							// any auto-save, which writes this same playlist.
							currentPlaylist = playlist;
							i.putExtra("azmah.music.classic.PlaylistManager."
									+ "extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(i);
						}
						if (autoSave){
							savePlaylist(playlist, assetFile);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("azmah.music.classic.Audio66957.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again on valid input, or ERROR_SAVING when no playlist
				// is current or the filename is null or empty.
				setStatus(PlaylistStatus.SAVING);				

				savePlaylist(currentPlaylist, 
						intent.getStringExtra("azmah.music.classic.PlaylistManager."
								+ "extra.FILENAME"));

			}  else if ("azmah.music.classic.Audio66957.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand.
			}
		}	
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches work already
	 * running on the worker; the intent is still passed on and later reaches onHandleIntent.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null){
    		String action = intent.getAction();
    		if ("azmah.music.classic.Audio66957.PlaylistManager.action.CANCEL".equals(action)){
    			cancelled = true;
    			
    			if (playlistFile != null) 
    				playlistFile.state = TaskState.CANCELLED;    			
    			
    			if (expander != null)
	    			expander.cancel();

    			// Leads to onDestroy, which cancels whatever task is still pending or running.
    			stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
}
