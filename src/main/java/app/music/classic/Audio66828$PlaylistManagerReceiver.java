/*
 * Applies the playlist manager service's results to the activity. LOADED and EXPANDED both take
 * the manager's current playlist, copy the stored repeat and shuffle modes onto it, hand it to the
 * audio service through applyPlaylist, rebind the list and refresh both indicators. LOADED also
 * saves the playlist and updates the seek bar, while EXPANDED hides the refresh progress whether
 * or not a playlist came back. NOT_LOADED starts an expansion, and an ERROR whose status is
 * ERROR_EXPANDING hides the progress.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66828$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio66828 activity;
	
	public Audio66828$PlaylistManagerReceiver(Audio66828 activity) {
		this.activity = activity;
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("azmah.music.classic.Audio66828.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// This test runs before the playlist field is replaced, so it compares against the
			// playlist the activity showed until now. It is true when the service is connected and
			// has no playlist yet or holds the same one.
			boolean isPlayingPlaylist = 
					(activity.audioService != null &&
							(activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
			
			// The modes are read from preferences first so that the new playlist takes on the
			// modes the user picked rather than the ones it was built with.
			RepeatMode repeatMode = activity.getRepeatMode();
			ShuffleMode shuffleMode = activity.getPlaylistMode();
		
			Playlist newPlaylist =
					Audio66828_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);
				
				activity.applyPlaylist(activity.playlist);
				
				activity.bindPlaylistToList(activity.getListView());
				
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				
                // The loaded playlist is written back through the manager's SAVE action.
                activity.savePlaylist();
                
				// The service only switches to the new playlist when it was playing the old one or
				// had none, per the test taken before the swap.
				if (isPlayingPlaylist) {
					// Update audio service to use new playlist.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
			    }
			    
			    activity.updateSeekBar();
			     
	           	// updateSeekBar does not start the blinker, so a paused track gets its blinking
	           	// time display back here.
	           	if (activity.audioService != null && activity.isPlayingFromPlaylist() && 
	        		    activity.audioService.getPlayerState() == PlayerState.Paused) {
        			if (activity.timeBlinker != null) {
        				activity.timeBlinker.start();
        			}
        		}
			}
		} else if ("azmah.music.classic.Audio66828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		    activity.expandPlaylist();
		} else if ("azmah.music.classic.Audio66828.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean isPlayingPlaylist = 
					(activity.audioService != null &&
							(activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
			
		    RepeatMode repeatMode = activity.getRepeatMode();
			ShuffleMode shuffleMode = activity.getPlaylistMode();
		
			Playlist newPlaylist =
					Audio66828_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);
				
				activity.applyPlaylist(activity.playlist);
				
				activity.bindPlaylistToList(activity.getListView());
				
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				
				if (isPlayingPlaylist) {
					// Update audio service to use new playlist.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
			    }
			} 
			
			// This runs whether or not a playlist was returned, so the refresh spinner stops after
			// every expansion.
			activity.hideRefreshProgress();
		} else if ("azmah.music.classic.Audio66828.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			
		} else if ("azmah.music.classic.Audio66828.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusValue =
					intent
							.getStringExtra("azmah.music.classic.PlaylistManager.extra.STATUS");
			if (statusValue != null) {
				// valueOf throws on a status name that is not a PlaylistStatus constant.
				PlaylistStatus status =
						PlaylistStatus
								.valueOf(statusValue);
				switch (status) {
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;

				default:
					break;
				}
			}
		}
	}
}
