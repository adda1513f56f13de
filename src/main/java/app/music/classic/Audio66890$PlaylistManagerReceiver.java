/*
 * Reacts to broadcasts from Audio66890_PlaylistManager, taking the result from the static
 * getCurrentPlaylist rather than from the intent. On LOADED or EXPANDED it adopts that playlist
 * and reapplies the repeat and shuffle modes stored in preferences. It then syncs the playlist
 * with the service, rebuilds the list and indicators, and hands it to the service when the service
 * had no playlist or the same one. A failed load starts an expansion, and EXPANDED or an
 * ERROR_EXPANDING status hides the refresh spinner.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66890$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio66890 activity;

	public Audio66890$PlaylistManagerReceiver(Audio66890 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context arg0, Intent intent) {
		String action = intent.getAction();

		if("azmah.music.classic.Audio66890.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before activity.playlist is replaced, so the service is compared with the
			// playlist the activity held before this broadcast.
			boolean playingThis = activity.audioService != null && 
				(activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

			// Modes come from preferences, so the user's stored choice overrides whatever modes
			// the loaded playlist carries.
			RepeatMode repeatMode = activity.getRepeatMode();
			ShuffleMode playlistMode = activity.getPlaylistMode();
			Playlist playlist = Audio66890_PlaylistManager.getCurrentPlaylist();
			if(playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(playlistMode);
				activity.syncPlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				activity.updateIndicators();
				// Only the loaded case saves here. The expand request already asks the manager to
				// save after expanding.
				activity.savePlaylist();
				if(playingThis) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
				Audio66890.isSeekBarRefreshNeeded();
				activity.updateSeekBar();
				Audio66890.isPlaylistTaskEnabled();
				// A paused service sends no new STATE_CHANGED for a reload, so the paused blink is
				// restarted directly here.
				if((activity.audioService != null) && activity.isPlayingThisPlaylist()) {
					PlayerState state = activity.audioService.getPlayerState();
					if(state == PlayerState.Paused) {
						activity.startTimeBlinking();
					}
				}
				Audio66890.isCacheObserverEnabled();
			}			
		} else if("azmah.music.classic.Audio66890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved playlist could be used, so expandPlaylist rebuilds it from resources. Its
			// outcome comes back here as PLAYLIST_EXPANDED or ERROR.
			activity.expandPlaylist();
		} else if("azmah.music.classic.Audio66890.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean playingThis = activity.audioService != null && 
				(activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			
			RepeatMode repeatMode = activity.getRepeatMode();
			ShuffleMode playlistMode = activity.getPlaylistMode();
			Playlist playlist = Audio66890_PlaylistManager.getCurrentPlaylist();
			if(playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(playlistMode);
				activity.syncPlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				activity.updateIndicators();
				if(playingThis) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
				Audio66890.isCacheObserverEnabled();
			}
			// Runs whether or not a playlist came back, so the spinner started by expandPlaylist
			// is hidden.
			activity.hideRefreshProgress();
		} else if("azmah.music.classic.Audio66890.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

		} else if("azmah.music.classic.Audio66890.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("azmah.music.classic.PlaylistManager.extra.STATUS");
			if(status != null) {
				// valueOf throws for a status name that is not a PlaylistStatus constant. Only
				// ERROR_EXPANDING has any effect.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch(playlistStatus) {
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
