/*
 * When the binder arrives, stores Audio66841's AudioService, marks it bound and refreshes the seek
 * bar; for a paused player it also starts the time blinker. It then reconciles the screen's
 * playlist with the service's, plays a pending first track and redraws the shuffle and repeat
 * indicators. A disconnect only clears the bound flag.
 */
package app.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores Audio66841's bound audio service and brings the seek bar, playlist and mode icons in line
 * with it.
 */
final class PlayerServiceConnection66841 implements ServiceConnection {
	final Audio66841 activity;

	PlayerServiceConnection66841(Audio66841 audio) {
		this.activity = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		// The casts expect this app's ServiceBinder holding an AudioService; any other binder
		// throws ClassCastException.
		this.activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
		this.activity.serviceBound = true;
		this.activity.updateSeekBar();
		if (this.activity.audioService.getPlayerState() == PlayerState.Paused) {
			if (this.activity.timeBlinker != null) {
				this.activity.timeBlinker.start();
			}
		}
		if (this.activity.playlist != null && this.activity.audioService != null) {
			Playlist playlist = this.activity.audioService.getPlaylist();
			// An empty service takes our playlist; one holding our playlist replaces ours, so both
			// share the service's instance.
			if (playlist == null || playlist.size() == 0) {
				this.activity.audioService.setPlaylist(this.activity.playlist);
				this.activity.audioService.refreshPlaylist();
				this.activity.audioService.setResumePending(Audio66841.debugFlag);
			} else if (this.activity.playlist.isSamePlaylist(playlist)) {
				this.activity.playlist = playlist;
				this.activity.audioService.refreshPlaylist();
				this.activity.audioService.setResumePending(Audio66841.debugFlag);
				PlaylistAdapter adapter = (PlaylistAdapter) this.activity.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Runs after the reconciliation so the pending start uses the playlist just settled;
			// clearing the flag keeps a later reconnect from playing track 0 again.
			if (this.activity.startPending) {
				this.activity.playTrackAt(0);
				this.activity.startPending = false;
			}
		}
		this.activity.updateShuffleIndicator(this.activity.getShuffleMode());
		this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		this.activity.serviceBound = false;
	}
}
