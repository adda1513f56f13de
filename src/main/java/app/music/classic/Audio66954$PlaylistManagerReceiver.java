/*
 * Handles the playlist manager's broadcasts for Audio66954. A loaded or expanded playlist is taken
 * from the manager's static current playlist, given the modes saved in the activity's preferences,
 * synced with the audio service and shown in the list. A not-loaded result starts an expansion
 * from resources, and an expansion error hides the refresh progress. syncWithService carries the
 * service's current track and player state into the new playlist before handing it over, so
 * playback does not lose its place when the list is reloaded.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66954$PlaylistManagerReceiver extends BroadcastReceiver {
	/**
	 * A strong reference to the activity.
	 */
	final Audio66954 activity;
	
	/**
	 * Constructs an instance of the receiver class with a strong reference
	 * to a {@link Audio66954} activity.
	 * @param activity
	 */
	public Audio66954$PlaylistManagerReceiver(Audio66954 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
  public void onReceive(Context context, Intent intent) {
	  String action = intent.getAction();
	  if ("azmah.music.classic.Audio66954.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		  // The service takes the new playlist only if it has none or one matching this activity's
	  	boolean newServiceTrack = activity.audioService != null && ( activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist) );
	  	
	  	// Both modes come from the activity's shared preferences first, so the loaded playlist
	  	// takes the user's current choices rather than whatever was stored with it.
	  	RepeatMode repeatMode = activity.getRepeatMode();
	  	ShuffleMode shuffleMode = activity.getShuffleMode();
	  	
	  	// When the manager has no current playlist, nothing in the activity changes and no save is
	  	// started.
	  	Playlist playlist = Audio66954_PlaylistManager.getCurrentPlaylist();
	  	if (playlist != null) {
	  		activity.playlist = playlist;
	  		activity.playlist.setRepeatMode(repeatMode);
	  		activity.playlist.setShuffleMode(shuffleMode);
	  		
	  		// The sync runs before the list is refreshed so that the new playlist already carries
	  		// the service's current index and player state when the rows are drawn.
	  		syncWithService();
	  		activity.refreshListAdapter(activity.getListView());
	  		activity.updateShuffleIcon(activity.getShuffleMode());
	  		activity.updateRepeatIcon(activity.getRepeatMode());
	        
	  		// Only the loaded path saves here; savePlaylistFile also makes this playlist the
	  		// manager's current one. The expand request asks the manager to save after expanding.
	  		activity.savePlaylistFile();
	  		
	  		// newServiceTrack was computed against the activity's previous playlist, before the
	  		// field was replaced, so the service is handed the new list only if it had none or was
	  		// playing that same playlist.
	  		if (newServiceTrack) {
	  			activity.audioService.setPlaylist(activity.playlist);
	  			activity.audioService.refreshPlaylist();
	  		}
		    
        activity.updateSeekBar(); // Updates UI only.
	  		// A paused track of this playlist gets its blinking time back after the reload.
	  		if (activity.audioService != null && activity.isPlayingThisPlaylist()) {
	  			if (activity.audioService.getPlayerState() == PlayerState.Paused) {
	  				if (activity.timeBlinker != null) activity.timeBlinker.start();
	  			}
	  		}
	    }
	  } else if ("azmah.music.classic.Audio66954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		  // No saved playlist could be used, so the playlist is rebuilt from the resource arrays;
		  // the result comes back as PLAYLIST_EXPANDED.
		  activity.expandPlaylist();
  	} else if ("azmah.music.classic.Audio66954.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	  	boolean newServiceTrack = activity.audioService != null && ( activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist) );
	  	
	  	RepeatMode repeatMode = activity.getRepeatMode();
	  	ShuffleMode shuffleMode = activity.getShuffleMode();
	  	
	  	Playlist playlist = Audio66954_PlaylistManager.getCurrentPlaylist();
      if (playlist != null) {
        activity.playlist = playlist;        		
        
   		  activity.playlist.setRepeatMode(repeatMode);
	  	  activity.playlist.setShuffleMode(shuffleMode);
	        
        syncWithService();
	      activity.refreshListAdapter(activity.getListView());
        activity.updateShuffleIcon( activity.getShuffleMode() );
        activity.updateRepeatIcon( activity.getRepeatMode() );
	  	    
	  	  if (newServiceTrack) {
	  		  activity.audioService.setPlaylist(activity.playlist);
	  	    activity.audioService.refreshPlaylist();
	  	  }
      }
      
  	  // The progress indicator is hidden whether or not a playlist arrived, because the expansion
  	  // request has finished either way.
  	  activity.hideRefreshProgress();
	  } else if ( ! "azmah.music.classic.Audio66954.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
	      && "azmah.music.classic.Audio66954.PlaylistManager.broadcast.ERROR".equals(action)) {
			String sPlaylistStatus = intent.getStringExtra("azmah.music.classic.PlaylistManager.extra.STATUS");
			if (sPlaylistStatus != null) {
			  // valueOf throws for a status name that is not a PlaylistStatus constant. Only
			  // ERROR_EXPANDING has an effect; other statuses are ignored.
			  PlaylistStatus playlistStatus = PlaylistStatus.valueOf(sPlaylistStatus);
			  switch (playlistStatus) {
			  case ERROR_EXPANDING:
		    	activity.hideRefreshProgress();
		    	break;
			  default:
			  }
			}
	  }
	}
	
  /**
   * Hands the activity's playlist to the audio service, carrying over the service's
   * current track and player state when both playlists match.
   */
  private void syncWithService() {
    Playlist playlist = activity.playlist;
    if (activity.audioService != null && playlist != null) {
      Playlist servicePlaylist = activity.audioService.getPlaylist();
      // When the service holds no playlist, nothing is carried over and the activity's playlist is
      // handed over as it is.
      if (servicePlaylist != null) {
        Playlist.ensureInitialized();
        // If both references are the same object, the index is already shared and only the player
        // state is copied.
        if (! servicePlaylist.isSameInstance((Object) playlist) ) {
        	// A service playlist that is a different list is left in place: the method returns
        	// before the service is touched.
        	if (! servicePlaylist.isSamePlaylist(playlist)) {
        	  return;
        	}
        	// If the index isn't valid for the new playlist, see if it has the same track.
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only if the item at that index is still the service's
          // current item. For example, if the service index is 3 but its current item now sits at
          // 5 in the new playlist, indexOf (or indexOfUri as a fallback) gives 5. With no current
          // item the index becomes -1.
          if (index == -1 || ! AudioItem.isSameItem( servicePlaylist.getItem(index), activity.audioService.getCurrentItem() ) ) {
        	  AudioItem item = activity.audioService.getCurrentItem();
        	  if (item != null) {
        		  index = playlist.indexOf(item);
        		  if (index == -1) index = playlist.indexOfUri( item.getUri() );
        	  } else {
        	    index = -1;
        	  }
          }
          // An index that cannot be used, such as -1 when the track is not found, leaves the new
          // playlist's current index unchanged.
          if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
          }
        }
        playlist.setPlayerState( activity.audioService.getPlayerState() );
      }
      activity.audioService.setPlaylist(playlist);
      activity.audioService.refreshPlaylist();
    }
  }
  
}
