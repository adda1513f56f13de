/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker thread
 * and answers each with a broadcast. onStartCommand sees every intent first on the main thread and
 * acts on CANCEL there, raising a flag and cancelling the current store or expander.
 * onHandleIntent dispatches the other actions. Each step records a PlaylistStatus in a field and
 * in private SharedPreferences, so static helpers can read progress without an instance. The
 * static currentPlaylist links the actions: a successful LOAD or EXPAND replaces it, and EXPAND
 * and SAVE read it.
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

public class Audio66828_PlaylistManager extends IntentService
{
	public static final String INTENT_ACTION_PREFIX						= "azmah.music.classic.Audio66828.PlaylistManager.action.";

	// Intent actions
	public static final String INTENT_ACTION_LOAD							= INTENT_ACTION_PREFIX + "LOAD";
	public static final String INTENT_ACTION_EXPAND						= INTENT_ACTION_PREFIX + "EXPAND";
	public static final String INTENT_ACTION_SAVE							= INTENT_ACTION_PREFIX + "SAVE";
	public static final String INTENT_ACTION_CANCEL						= INTENT_ACTION_PREFIX + "CANCEL";

	// Broadcast prefix
	private static final String BROADCAST_ACTION_PREFIX			= "azmah.music.classic.Audio66828.PlaylistManager.broadcast.";
	
	// Broadcast actions
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED							= BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	/**
	 * Sent when a load ends without a playlist and without cancellation; its STATUS extra gives
	 * the reason, such as NOT_FOUND or STALE.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED					= BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED					= BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED						= BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR											= BROADCAST_ACTION_PREFIX + "ERROR";
	
	// Extras prefix
	private static final String EXTRA_PREFIX											= "azmah.music.classic.PlaylistManager.extra.";

	// Intent action extras
	private static final String EXTRA_FILENAME										= EXTRA_PREFIX + "FILENAME";
	/**
	 * Extra keys use a prefix with no class number, so they are identical to the keys in
	 * Audio66841_PlaylistManager.
	 */
	private static final String EXTRA_PLAYLIST_ID									= EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING				= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS											= EXTRA_PREFIX + "STATUS";
	/**
	 * In milliseconds; zero or less turns the age check in loadPlaylist off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS						= EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// Expand extras
	private static final String EXTRA_FILES_RES_ID								= EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID								= EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID					= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID					= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * Status is stored here as well as in a field, so getPlaylistStatus can report it from any context,
	 * even after this service is destroyed.
	 */
	private final static String PREFS_PLAYLIST_MANAGER						= "azmah.music.classic.Audio66828.PlaylistManager";
	private final static String KEY_PLAYLIST_MANAGER_STATUS			= "STATUS";

	/**
	 * Replaced on every load and save. Being volatile lets onStartCommand and onDestroy, on the
	 * main thread, see the store the worker last created and mark it cancelled.
	 */
	private volatile PlaylistStore store;
	/**
	 * Set by EXPAND and kept afterwards, so a later LOAD on the same instance also checks its
	 * cancelled state.
	 */
	private volatile PlaylistExpander expander;

	/**
	 * Set only by a CANCEL in onStartCommand and never cleared in this class, so once raised it
	 * marks later loads and expansions on this instance as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives each service instance; it is the input to EXPAND and SAVE and the
	 * result of a successful LOAD or EXPAND.
	 */
	private static Playlist currentPlaylist;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio66828_PlaylistManager()
	{
		super( Audio66828_PlaylistManager.class.getSimpleName() );
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when the header reads cleanly and is young enough. Otherwise it
	 * returns null, with status NOT_FOUND, STALE or ERROR_LOADING, or still LOADING if the store
	 * reports cancelled.
	 */
	private Playlist loadPlaylist( String filename, long maxage )
	{
		Playlist list = null;
		store = new PlaylistStore();
		if( store != null )
		{
			try
			{
				// The clock is read before store.load, so time spent reading the file does not
				// count toward the age.
				long now = System.currentTimeMillis();
				store.load( this, filename );
				if( !store.isCancelled() && !store.isFailed() )
				{
					// Example: maxage 86,400,000 and a timestamp 3,600,000 ms before now give age
					// 3,600,000, which passes; a timestamp ahead of the clock gives a negative
					// age, which counts as STALE.
					long age = now - store.timestamp;
					
					// Check its age if max age is given, it's greater than zero, not in thefuture and less than max age
					if( maxage <= 0 || age >= 0 && age <= maxage )
					{
						// FRESH is recorded even if readPlaylist returns null, in which case
						// onHandleIntent sends NOT_LOADED with status FRESH.
						list = store.readPlaylist( this );
						updateStatus( PlaylistStatus.FRESH );
					}
					else
					{
						// too old
						updateStatus( PlaylistStatus.STALE );
					}
				}
				else if( !store.isCancelled() )
				{
					updateStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
			catch( FileNotFoundException e )
			{
				// Must stay ahead of the IOException catch: FileNotFoundException is its subclass,
				// and Java rejects a subclass catch placed after its superclass.
				updateStatus( PlaylistStatus.NOT_FOUND );
			}
			catch( IOException e )
			{
				e.printStackTrace();
				updateStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return list;
	}
	
	/**
	 * Reads only the persisted value, so it works from any Context and returns UNKNOWN when
	 * nothing was stored; Enum.valueOf throws IllegalArgumentException for a stored name that
	 * matches no constant.
	 */
	static PlaylistStatus getPlaylistStatus( Context context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE );
		if( prefs != null && prefs.contains( KEY_PLAYLIST_MANAGER_STATUS ) )
		{
			status = PlaylistStatus.valueOf(
					prefs.getString( KEY_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name() ) );
		}
		return status;
	}
	
	static void setCurrentPlaylist( Playlist list )
	{
		currentPlaylist = list;
	}
	
	/**
	 * Needs a non-null list and a non-empty filename. If either is absent, or if store.save throws
	 * IOException, it falls through to ERROR_SAVING and an ERROR broadcast carrying the filename.
	 * Success sends SAVED and returns before that point.
	 */
	private void savePlaylist( Playlist list, String filename )
	{
		if( list != null && !( filename == null || "".equals( filename ) ) )
		{
			// Set again here because EXPAND calls this method directly while status is EXPANDED.
			updateStatus( PlaylistStatus.SAVING );
			store = new PlaylistStore( list );
			if( store != null )
			{
				try
				{
					store.save( this, filename );
					updateStatus( PlaylistStatus.SAVED );

					// Notify caller
					Intent msg = new Intent();
					msg.setAction( BROADCAST_ACTION_PLAYLIST_SAVED );
					msg.addCategory( Intent.CATEGORY_DEFAULT );
					msg.putExtra( EXTRA_FILENAME, filename );
					sendBroadcast( msg );
					return;
				}
				catch( IOException e )
				{
					e.printStackTrace();
				}
			}
		}
		updateStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}
	
	/**
	 * The field is set first because broadcastError reads it. The commit is synchronous, so
	 * getPlaylistStatus sees the new value before any broadcast that follows.
	 */
	private void updateStatus( PlaylistStatus status )
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences( PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE );
		if( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null )
			{
				editor.putString( KEY_PLAYLIST_MANAGER_STATUS, status.name() );
				editor.commit();
			}
		}
	}

	private void broadcastError( String filename, String playlist_id )
	{
		Intent msg = new Intent();
		msg.setAction( BROADCAST_ACTION_ERROR );
		msg.addCategory( Intent.CATEGORY_DEFAULT );
		msg.putExtra( EXTRA_STATUS, status.name() );
		if( filename != null )
			msg.putExtra( EXTRA_FILENAME, filename );
		if( playlist_id != null )
			msg.putExtra( EXTRA_PLAYLIST_ID, playlist_id );
		sendBroadcast( msg );
	}
	
	static boolean isExpanding( Context context )
	{
		return getPlaylistStatus( context ) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These helpers see only the stored value, so a LOADING, EXPANDING or SAVING status stays busy
	 * until updateStatus writes another one.
	 */
	static boolean isLoadingOrExpanding( Context context )
	{
		PlaylistStatus status = getPlaylistStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding( Context context )
	{
		PlaylistStatus status = getPlaylistStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * While SAVING the store is left uncancelled; otherwise an unfinished store is stopped through
	 * its state field, and an unfinished expander through cancel.
	 */
	@Override
	public void onDestroy()
	{
		if( status != PlaylistStatus.SAVING )
		{
			if( store != null )
			{
				if( store.isRunning() || store.isPending() )
				{
					// Stop the unfinished store task
					store.state = TaskState.CANCELLED;
				}
			}
		}
		if( expander != null )
		{
			if( expander.isRunning() || expander.isPending() )
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( intent != null )
		{
			String action = intent.getAction();
			if( INTENT_ACTION_LOAD.equals( action ) )
			{
				// Recorded before any check, so isLoadingOrExpanding reports busy as soon as the
				// worker takes the intent.
				updateStatus( PlaylistStatus.LOADING );
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, computed in int
				// arithmetic where it fits without overflow.
				long maxage = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000 );
				if( filename == null || "".equals( filename ) )
				{
					updateStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
				else
				{
					Playlist list = loadPlaylist( filename, maxage );
					// Cancellation wins over any result, so a playlist read while a CANCEL arrived
					// is dropped. expander may be left from an earlier EXPAND on this instance, so
					// its cancelled state counts too.
					if( cancelled || store != null && store.isCancelled() || expander != null && expander.isCancelled() )
					{
						// If loading was cancelled or expanding was cancelled then drop whatever we've got
						updateStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if( list != null )
					{
						// Notify caller
						if( list != null )
						{
							Intent msg = new Intent();
							msg.setAction( BROADCAST_ACTION_PLAYLIST_LOADED );
							msg.addCategory( Intent.CATEGORY_DEFAULT );
							// currentPlaylist changes only on success, so a failed or cancelled
							// load keeps the previous playlist.
							currentPlaylist = list;
							msg.putExtra( EXTRA_FILENAME, filename );
							sendBroadcast( msg );
						}
					}
					else
					{
						// Notify caller
						Intent msg = new Intent();
						msg.setAction( BROADCAST_ACTION_PLAYLIST_NOT_LOADED );
						msg.addCategory( Intent.CATEGORY_DEFAULT );
						msg.putExtra( EXTRA_STATUS, status.name() );
						msg.putExtra( EXTRA_FILENAME, filename );
						sendBroadcast( msg );
					}
				}
			}
			else if( INTENT_ACTION_EXPAND.equals( action ) )
			{
				// Works on currentPlaylist, so a successful LOAD or setCurrentPlaylist must come
				// first; with none it ends in ERROR_EXPANDING with no id.
				updateStatus( PlaylistStatus.EXPANDING );
				Playlist list = currentPlaylist;
				if( list != null )
				{
					// Captured before list is replaced, so error broadcasts can still name the
					// playlist once list has become null.
					String id = list.getId();
					int files_res_id = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					int titles_res_id = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					int descriptions_res_id = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					int types_res_id = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					String filename = intent.getStringExtra( EXTRA_FILENAME );
					boolean save = false;
					// A null filename passes this test, so save can be true with no name;
					// savePlaylist then records ERROR_SAVING.
					if( !"".equals( filename ) )
					{
						save = intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
					}
	
					if( cancelled )
					{
						// If expanding was cancelled then dont bother loading file
						updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, list.getId() );
						list = null;
						// Without this return, list would be null below, and a second ERROR
						// broadcast would follow the cancellation report.
						return;
					}
					else if( list != null )
					{
						Resources res = getResources();
						if( res != null )
						{
							// The expander starts from the current list's id and name, and the
							// chained setters copy its expand, shuffle and repeat modes and owner
							// class into the built list.
							expander = new PlaylistExpander( list.getId(), list.getName() );
							if( expander != null )
							{
								// Each id must name a string array resource; getStringArray throws
								// Resources.NotFoundException otherwise.
								String[] files = res.getStringArray( files_res_id );
								String[] titles = res.getStringArray( titles_res_id );
								String[] descriptions = res.getStringArray( descriptions_res_id );
								String[] types = res.getStringArray( types_res_id );
								list = expander.setExpandMode(list.getExpandMode())
										.setShuffleMode(list.getShuffleMode())
										.setRepeatMode(list.getRepeatMode())
										.setOwnerClassName(list.getOwnerClassName())
										.addTracks( files, titles, descriptions, types )
										.build();
							}
							else
							{
								// Couldnt create the expander
								list = null;
							}
						}
						else
						{
							// Couldnt get resources
							list = null;
						}
					}
					else
					{
						// List from caller was null
						list = null;
					}
					
					// Checked after build, so a CANCEL that arrived during expansion discards the
					// built list.
					if( expander != null && expander.isCancelled() )
					{
						// If expanding was cancelled then drop whatever we've got
						updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, id );
					}
					else if( list != null )
					{
						// Expanded
						updateStatus( PlaylistStatus.EXPANDED );
						
						// Notify caller
						if( list != null )
						{
							Intent msg = new Intent();
							msg.setAction( BROADCAST_ACTION_PLAYLIST_EXPANDED );
							msg.addCategory( Intent.CATEGORY_DEFAULT );
							// Replacing currentPlaylist before the save means that save and any
							// later SAVE or EXPAND use the expanded list.
							currentPlaylist = list;
							msg.putExtra( EXTRA_PLAYLIST_ID, list.getId() );
							sendBroadcast( msg );
						}
						
						// Save if requested
						if( save )
						{
							savePlaylist( list, filename );
						}
					}
					else
					{
						// Expanding failed
						updateStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, id );
					}
				}
				else
				{
					// Couldnt expand null playlist
					updateStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if( INTENT_ACTION_SAVE.equals( action ) )
			{
				updateStatus( PlaylistStatus.SAVING );
				savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
			}
			else if( INTENT_ACTION_CANCEL.equals( action ) )
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread for every intent before it is queued, so a CANCEL takes effect at
	 * once instead of waiting behind the intent it targets.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if( intent != null )
		{
			String action = intent.getAction();
			if( INTENT_ACTION_CANCEL.equals( action ) )
			{
				// Cancel loading or expanding task
				cancelled = true;
				// The store is cancelled by setting its state field directly, as onDestroy also
				// does.
				if( store != null )
					store.state = TaskState.CANCELLED;
				if( expander != null )
					expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent still goes to super, which queues it for onHandleIntent, where it does
		// nothing.
		return super.onStartCommand( intent, flags, startId );
	}

}
