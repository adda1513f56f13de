/*
 * Reacts to the playlist manager's broadcasts for an Audio66963 screen, whether or not the service
 * is playing its playlist. For a loaded or expanded playlist it takes Audio66963_PlaylistManager's
 * static current playlist, applies the stored repeat and shuffle modes, hands it to the audio
 * service and shows it in the list. A not-loaded reply starts an expansion instead, and an
 * expansion result or expansion error hides the refresh spinner.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66963$PlaylistManagerReceiver extends BroadcastReceiver {

	/**
	 * These action strings must equal Audio66963's copies, which build the IntentFilter this
	 * receiver is registered with.
	 */
	private static final String PLAYLIST_BROADCAST_BASE = "azmah.music.classic.Audio66963.PlaylistManager.broadcast.";
	private static final String PLAYLIST_LOADED_ACTION = PLAYLIST_BROADCAST_BASE
			+ "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = PLAYLIST_BROADCAST_BASE
			+ "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED_ACTION = PLAYLIST_BROADCAST_BASE
			+ "PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED_ACTION = PLAYLIST_BROADCAST_BASE
			+ "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_ERROR_ACTION = PLAYLIST_BROADCAST_BASE
			+ "ERROR";
	private static final String PLAYLIST_MANAGER_STATUS_EXTRA = "azmah.music.classic.PlaylistManager.extra.STATUS";

	final Audio66963 activity;

	public Audio66963$PlaylistManagerReceiver(Audio66963 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

			if (PLAYLIST_LOADED_ACTION.equals(action)) {
				// Worked out before activity.playlist is replaced: true when the service is bound
				// and has no playlist or plays one matching the old list. Only then is the
				// service's playlist set and refreshed again below.
				boolean currentPlaylistIsPlaylist = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
				// The modes come from preferences, so the user's last choice replaces whatever the
				// stored playlist carried.
				RepeatMode newRepeatMode = activity.getRepeatMode();
				ShuffleMode newShuffleMode = activity.getPlaylistMode();
				Playlist newPlaylst = Audio66963_PlaylistManager.getCurrentPlaylist();
				// A null current playlist leaves the screen as it was.
				if (newPlaylst != null) {
					activity.playlist = newPlaylst;
					activity.playlist.setRepeatMode(newRepeatMode);
					activity.playlist.setShuffleMode(newShuffleMode);
					activity.syncServicePlaylist(activity.playlist);
					activity.refreshList(activity.getListView());
	                activity.updateIndicators();
	                // Only this branch saves; the expand request sent by expandPlaylist already
	                // sets SAVE_AFTER_EXPANDING_EXTRA.
	                activity.savePlaylist();
					if (currentPlaylistIsPlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refreshPlaylist();
                    }
					activity.updateSeekBar();
					// The time blinking restarts for a paused track of this playlist.
					if (activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getPlayerState() == PlayerState.Paused) {
                        activity.startTimeBlinking();
                    }
                }
			} else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
				// No stored playlist: it is built from the resource arrays through expandPlaylist,
				// which also starts the spinner.
				activity.expandPlaylist();
			} else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
				boolean currentPlaylistIsPlaylist = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
				RepeatMode repeatMode = activity.getRepeatMode();
				ShuffleMode newShuffleMode = activity.getPlaylistMode();
				Playlist newPlaylist = Audio66963_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setShuffleMode(newShuffleMode);
					activity.syncServicePlaylist(activity.playlist);
					activity.refreshList(activity.getListView());
	                activity.updateIndicators();
					if (currentPlaylistIsPlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refreshPlaylist();
                    }
                }
				// The spinner is hidden even when no playlist came back.
				activity.hideProgress();
			} else if (PLAYLIST_SAVED_ACTION.equals(action)) {
				// ignore
			} else if (PLAYLIST_ERROR_ACTION.equals(action)) {
				String status = intent.getStringExtra(PLAYLIST_MANAGER_STATUS_EXTRA);
				if (status != null) {
					// status must name a PlaylistStatus constant or valueOf throws; only
					// ERROR_EXPANDING changes anything.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						activity.hideProgress();
						break;
					default:
						break;
					}
				}
			} 
	}
}
