/*
 * Loads, expands and saves playlists on the IntentService worker thread, one request at a time,
 * and reports each result by broadcast. CANCEL is caught in onStartCommand on the main thread,
 * which sets a flag and cancels the current store or expander so the worker drops its result.
 * Every step writes a PlaylistStatus to a field and to private SharedPreferences, letting static
 * helpers check progress without an instance. The static currentPlaylist carries data between
 * actions: LOAD and EXPAND set it on success, and EXPAND and SAVE read it.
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

public class Audio66841_PlaylistManager extends IntentService
{
	public static final String INTENT_ACTION_PREFIX						= "azmah.music.classic.Audio66841.PlaylistManager.action.";

	// Intent actions
	public static final String INTENT_ACTION_LOAD							= INTENT_ACTION_PREFIX + "LOAD";
	public static final String INTENT_ACTION_EXPAND						= INTENT_ACTION_PREFIX + "EXPAND";
	public static final String INTENT_ACTION_SAVE							= INTENT_ACTION_PREFIX + "SAVE";
	public static final String INTENT_ACTION_CANCEL						= INTENT_ACTION_PREFIX + "CANCEL";

	// Broadcast prefix
	private static final String BROADCAST_ACTION_PREFIX			= "azmah.music.classic.Audio66841.PlaylistManager.broadcast.";
	
	// Broadcast actions
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED							= BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	/**
	 * Sent for a load that ended with no playlist and no cancellation; the STATUS extra holds why,
	 * for example NOT_FOUND or STALE.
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
	 * EXTRA_PREFIX carries no class number, so these keys match those of
	 * Audio66828_PlaylistManager exactly.
	 */
	private static final String EXTRA_PLAYLIST_ID									= EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING				= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS											= EXTRA_PREFIX + "STATUS";
	/**
	 * Milliseconds; a value of zero or less disables the age check.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS						= EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// Expand extras
	private static final String EXTRA_FILES_RES_ID								= EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID								= EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID					= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID					= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * Holds the status so getPlaylistStatus can read it from any context, including after this service
	 * has been destroyed.
	 */
	private final static String PREFS_PLAYLIST_MANAGER						= "azmah.music.classic.Audio66841.PlaylistManager";
	private final static String KEY_PLAYLIST_MANAGER_STATUS			= "STATUS";

	/**
	 * volatile so the main thread, in onStartCommand and onDestroy, sees the store most recently
	 * created by the worker and can mark it cancelled.
	 */
	private volatile PlaylistStore store;
	/**
	 * Kept after EXPAND ends, so the cancel check in a later LOAD on this instance includes it.
	 */
	private volatile PlaylistExpander expander;

	/**
	 * Only onStartCommand sets it and nothing here resets it, so after one CANCEL, later loads and
	 * expansions on this instance report cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it survives the service instance; EXPAND and SAVE read it, and a successful LOAD
	 * or EXPAND overwrites it.
	 */
	private static Playlist currentPlaylist;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio66841_PlaylistManager()
	{
		super( Audio66841_PlaylistManager.class.getSimpleName() );
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Gives back a playlist only for a cleanly read header that is not too old. Otherwise it
	 * returns null, leaving status NOT_FOUND, STALE or ERROR_LOADING, or LOADING when the store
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
				// Taken before store.load so time spent reading does not raise the age.
				long now = System.currentTimeMillis();
				store.load( this, filename );
				if( !store.isCancelled() && !store.isFailed() )
				{
					// Example: with maxage 86,400,000, a timestamp two hours old gives age
					// 7,200,000 and passes; one 90,000,000 ms old fails and becomes STALE, as does
					// a timestamp later than now.
					long age = now - store.timestamp;
					
					// Check its age if max age is given, it's greater than zero, not in thefuture and less than max age
					if( maxage <= 0 || age >= 0 && age <= maxage )
					{
						// If readPlaylist returns null, status still reads FRESH and
						// onHandleIntent reports NOT_LOADED carrying FRESH.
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
				// This catch has to precede the IOException one, since FileNotFoundException is a
				// subclass and Java rejects a subclass catch after its superclass.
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
	 * Reads only SharedPreferences, returning UNKNOWN if no status was ever stored; Enum.valueOf
	 * throws IllegalArgumentException on a stored name with no matching constant.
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
	 * Requires a list and a non-empty filename. An absent one, or an IOException from store.save,
	 * leads to ERROR_SAVING and an ERROR broadcast with the filename. Success sends SAVED and
	 * returns first.
	 */
	private void savePlaylist( Playlist list, String filename )
	{
		if( list != null && !( filename == null || "".equals( filename ) ) )
		{
			// Repeated here because EXPAND calls this method directly while status is EXPANDED.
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
	 * broadcastError takes its STATUS extra from the field, so the field is written first. commit
	 * writes synchronously, so getPlaylistStatus already returns the new value when any later
	 * broadcast goes out.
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
	
	static boolean isLoadingOrExpanding( Context context )
	{
		PlaylistStatus status = getPlaylistStatus( context );
		// Since the helpers read the stored value, LOADING, EXPANDING or SAVING keeps counting as
		// busy until updateStatus writes something else.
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

	@Override
	public void onDestroy()
	{
		// A store that is saving is left to run; otherwise an unfinished store is stopped through
		// its state field and an unfinished expander through cancel.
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
				// Written before validation so isLoadingOrExpanding turns true as soon as the
				// worker picks up the intent.
				updateStatus( PlaylistStatus.LOADING );
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Without the extra this is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the int
				// product fits without overflow.
				long maxage = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000 );
				if( filename == null || "".equals( filename ) )
				{
					updateStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
				else
				{
					Playlist list = loadPlaylist( filename, maxage );
					// A CANCEL takes priority over any result read. expander can still hold an
					// object from an earlier EXPAND on this instance, and its cancelled state
					// counts here too.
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
							// Only a successful load replaces currentPlaylist; a failed or
							// cancelled one leaves the earlier playlist in place.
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
				updateStatus( PlaylistStatus.EXPANDING );
				// EXPAND needs a playlist set by an earlier LOAD or setCurrentPlaylist; without
				// one it reports ERROR_EXPANDING with no id.
				Playlist list = currentPlaylist;
				if( list != null )
				{
					// Saved before list can be replaced or nulled, so error broadcasts below can
					// still carry the id.
					String id = list.getId();
					int files_res_id = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					int titles_res_id = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					int descriptions_res_id = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					int types_res_id = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					String filename = intent.getStringExtra( EXTRA_FILENAME );
					boolean save = false;
					// A null filename passes this test, so save can become true without a name,
					// and savePlaylist then records ERROR_SAVING.
					if( !"".equals( filename ) )
					{
						save = intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
					}
	
					if( cancelled )
					{
						// If expanding was cancelled then dont bother loading file
						updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, list.getId() );
						// With list null, the expansion branch is skipped and control reaches the
						// status check below.
						list = null;
					}
					else if( list != null )
					{
						Resources res = getResources();
						if( res != null )
						{
							// The expander starts from the list's id and name, and the setters
							// copy its expand, shuffle and repeat modes and owner class into the
							// built list.
							expander = new PlaylistExpander( list.getId(), list.getName() );
							if( expander != null )
							{
								// Each id must name a string array resource, or getStringArray
								// throws Resources.NotFoundException.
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
					
					// Only the cancelled branch above can leave CANCELLED_EXPANDING here, since
					// status was set to EXPANDING at the start; this check keeps a second report
					// from following the one already sent.
					if( status == PlaylistStatus.CANCELLED_EXPANDING )
					{
						// Cancelled before expanding began, already reported
					}
					else if( expander != null && expander.isCancelled() )
					{
						// If expanding was cancelled then drop whatever we've got
						updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
						// When the expander reports cancelled after build, the built list is
						// discarded.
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
							// Set before any save, so that save and later SAVE or EXPAND requests
							// work on the expanded list.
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
	 * Called on the main thread for each intent before it is queued, so a CANCEL acts immediately
	 * rather than waiting behind the work it targets.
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
				// The store is cancelled by writing its state field, the same way onDestroy does.
				if( store != null )
					store.state = TaskState.CANCELLED;
				if( expander != null )
					expander.cancel();
				stopSelf();
			}
		}
		// super still queues the CANCEL intent, and onHandleIntent ignores it.
		return super.onStartCommand( intent, flags, startId );
	}

}
