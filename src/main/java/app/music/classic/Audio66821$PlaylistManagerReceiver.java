/*
 * Applies the playlist manager service's results to the Audio66821 activity. On a load or an
 * expansion it takes the manager's current playlist and gives it the user's shuffle and repeat
 * modes. It then lines its position up with what the audio service is playing, rebuilds the list
 * and indicators and, if the service was playing the old playlist, hands the new one over. A
 * failed load starts an expansion, and an expansion result or an expansion error hides the refresh
 * progress. State is shared through the activity's fields and through Audio66821_PlaylistManager's
 * static current playlist.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66821$PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio66821 activity;

	public Audio66821$PlaylistManagerReceiver(Audio66821 activity) {

		this.activity = activity;

	}

	@Override
	public void onReceive(Context context, Intent intent) {

		final String action = intent.getAction();
		// sync stays true only when the service is bound and either has no playlist or is playing
		// the activity's current one.
		boolean sync = true;

		if ("azmah.music.classic.Audio66821.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {

			// This is checked against the activity's old playlist, before that playlist is
			// replaced below.
			if (activity.audioService == null
					|| (activity.audioService.getPlaylist() != null
					&& !activity.audioService.getPlaylist().isSamePlaylist(
							activity.playlist))) {
				sync = false;
			}

			// The modes come from preferences, so a loaded file never overrides the user's current
			// shuffle and repeat choice.
			final RepeatMode mode = activity.getRepeatMode();
			final ShuffleMode shuffle = activity.getPlaylistMode();
			final Playlist back = Audio66821_PlaylistManager
					.getCurrentPlaylist();

			if (back != null) {

				activity.playlist = back;

				activity.playlist
						.setRepeatMode(mode);
				activity.playlist
						.setShuffleMode(shuffle);

				final Playlist target = activity.playlist;
				sync(activity, target);

				activity.setupListAdapter(activity
						.getListView());

				activity.updateShuffleIndicator(activity
						.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());

				// Only the load branch saves again; the expand request already asks the manager to
				// save after expanding.
				activity.savePlaylist();

				// sync can only be true with a non-null audioService, so this call is reached only
				// while the service is bound.
				if (sync) {

					activity.audioService
							.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();

				}

				activity.updateSeekBar();

				// When the service is paused on this playlist, the blinker is restarted just as a
				// Paused broadcast would do.
				if (activity.audioService != null
						&& activity.isPlayingPlaylist()
						&& activity.audioService.getPlayerState() == PlayerState.Paused) {
					if (activity.timeBlinker != null) {
						activity.timeBlinker.start();
					}
				}
			}

		} else if ("azmah.music.classic.Audio66821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// No saved playlist could be loaded, so it is rebuilt from the resource arrays.
			activity
					.expandPlaylist();

		} else if ("azmah.music.classic.Audio66821.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {

			if (activity.audioService == null
					|| (activity.audioService.getPlaylist() != null
					&& !activity.audioService.getPlaylist().isSamePlaylist(
							activity.playlist))) {
				sync = false;
			}

			final RepeatMode mode = activity.getRepeatMode();
			final ShuffleMode shuffle = activity.getPlaylistMode();
			final Playlist back = Audio66821_PlaylistManager
					.getCurrentPlaylist();

			if (back != null) {

				activity.playlist = back;

				activity.playlist
						.setRepeatMode(mode);
				activity.playlist
						.setShuffleMode(shuffle);

				final Playlist target = activity.playlist;
				sync(activity, target);

				activity.setupListAdapter(activity
						.getListView());

				activity.updateShuffleIndicator(activity
						.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());

				if (sync) {

					activity.audioService
							.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
			}

			// The progress is hidden even when the manager had no current playlist to hand over.
			activity.hideRefreshProgress();

		} else if ("azmah.music.classic.Audio66821.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {

		} else if ("azmah.music.classic.Audio66821.PlaylistManager.broadcast.ERROR"
				.equals(action)) {

			String statusValue = intent
					.getStringExtra("azmah.music.classic.PlaylistManager.extra.STATUS");

			if (statusValue != null) {

				// valueOf throws on a name that is not a PlaylistStatus constant. Only
				// ERROR_EXPANDING hides the progress; other statuses are ignored.
				PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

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

	// hands the playlist to the audio service, keeping its position in step
	// with what the service is playing
	private void sync(Audio66821 activity, final Playlist backUpPlaylist) {

		// Does nothing when the service is unbound or there is no playlist to hand over.
		if (activity.audioService != null && backUpPlaylist != null) {
			Playlist currentPlaylist = activity.audioService.getPlaylist();

			if (currentPlaylist != null) {

				Playlist.ensureInitialized();

				// When the service already holds the activity's own playlist object, its index
				// already matches, so only the player state is copied.
				if (!currentPlaylist.isSameInstance(activity.
						playlist)) {

					// A service playing a different playlist is left untouched, because the method
					// returns before setPlaylist.
					if (!currentPlaylist.isSamePlaylist(backUpPlaylist)) {
						return;
					}

					// move the backup playlist to the
					// currently playing item
					int currentPosition = currentPlaylist
							.getCurrentIndex();

					// The service playlist's index is trusted only when it points at the item the
					// service is actually playing. Otherwise that item is looked up in the new
					// playlist, first as an object and then by uri, and -1 means it was not found.
					if (currentPosition == -1
							|| (!AudioItem.isSameItem(currentPlaylist
									.getItem(currentPosition),
									activity.audioService.getCurrentItem()))) {
						AudioItem currentItem = activity.audioService
								.getCurrentItem();
						if (currentItem != null) {
							// check if the item appears in the
							// backup playlist
							int backupPosition = backUpPlaylist
									.indexOf(currentItem);
							if (backupPosition == -1) {
								backupPosition = backUpPlaylist
										.indexOfUri(currentItem
												.getUri());
							}

							currentPosition = backupPosition;
						} else {
							currentPosition = -1;
						}
					}

					// Only an index that isValidIndex accepts is applied, so a failed lookup
					// leaves the new playlist's own index in place.
					if (backUpPlaylist
							.isValidIndex(currentPosition)) {
						backUpPlaylist
								.setCurrentIndex(currentPosition);
					}
				}

				// The new playlist takes on the service's play, pause or stop state.
				backUpPlaylist
						.setPlayerState(activity.audioService
								.getPlayerState());
			}

			activity.audioService.setPlaylist(backUpPlaylist);
			activity.audioService.refreshPlaylist();
		}
	}

}
