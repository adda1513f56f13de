/*
 * On binding, stores the audio service on the activity, syncs the seek bar and starts the time
 * blinker when playback is paused. It then reconciles the activity's playlist with the service's
 * and refreshes the shuffle and repeat indicators. A disconnect clears only serviceBound and keeps
 * the service reference.
 */
package app.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioPlayerAltServiceConnection implements ServiceConnection {
	final Audio66821 activity;

	AudioPlayerAltServiceConnection(Audio66821 audio) {
		this.activity = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		this.activity.audioService = (AudioService)((ServiceBinder)binder).getService();
		this.activity.serviceBound = true;
		this.activity.updateSeekBar();
		// The blinker starts only in the Paused state, and only if it exists.
		if (this.activity.audioService.getPlayerState() == PlayerState.Paused) {
			if (this.activity.timeBlinker != null) {
				this.activity.timeBlinker.start();
			}
		}
		if (this.activity.playlist != null && this.activity.audioService != null) {
			Playlist playlist = this.activity.audioService.getPlaylist();
			if (playlist == null || playlist.size() == 0) {
				// the service has nothing loaded yet, hand it our playlist
				this.activity.audioService.setPlaylist(this.activity.playlist);
				this.activity.audioService.refreshPlaylist();
				AudioService audioService = this.activity.audioService;
				audioService.setResumePending(Audio66821.DEBUG);
			} else if (this.activity.playlist.isSamePlaylist(playlist)) {
				this.activity.playlist = playlist;
				this.activity.audioService.refreshPlaylist();
				AudioService audioService = this.activity.audioService;
				audioService.setResumePending(Audio66821.DEBUG);
				PlaylistAdapter adapter = (PlaylistAdapter) this.activity.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// A queued request to start track 0 runs once the playlist is settled, then the flag
			// is reset so it runs only once.
			if (this.activity.pendingTrackSync) {
				this.activity.playTrack(0);
				this.activity.pendingTrackSync = false;
			}
		}
		this.activity.updateShuffleIndicator(this.activity.getPlaylistMode());
		this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		this.activity.serviceBound = false;
	}
}
