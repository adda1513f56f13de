package app.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores Audio66954's bound audio service and brings the seek bar, the playlist and the mode icons
 * in line with it.
 */
final class AudioServiceConnection4 implements ServiceConnection {
	final Audio66954 activity;

	AudioServiceConnection4(Audio66954 audio) {
		this.activity = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		this.activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
		this.activity.serviceBound = true;
		this.activity.updateSeekBar();
		// A paused service makes the current time blink.
		if (this.activity.audioService.getPlayerState() == PlayerState.Paused) {
			this.activity.timeBlinker.start();
		}
		if (this.activity.playlist != null && this.activity.audioService != null) {
			Playlist playlist = this.activity.audioService.getPlaylist();
			// An empty service takes our playlist; one holding the same playlist replaces ours,
			// so both share the service's instance.
			if (playlist == null || playlist.size() == 0) {
				this.activity.audioService.setPlaylist(this.activity.playlist);
				this.activity.audioService.refreshPlaylist();
				this.activity.audioService.setResumePending(Audio66954.loggingEnabled);
			} else if (this.activity.playlist.isSamePlaylist(playlist)) {
				this.activity.playlist = playlist;
				this.activity.audioService.refreshPlaylist();
				this.activity.audioService.setResumePending(Audio66954.loggingEnabled);
				PlaylistAdapter adapter = (PlaylistAdapter) this.activity.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			if (this.activity.pendingScroll) {
				this.activity.playTrack(0);
				this.activity.pendingScroll = false;
			}
		}
		this.activity.updateShuffleIcon(this.activity.getShuffleMode());
		this.activity.updateRepeatIcon(this.activity.getRepeatMode());
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		this.activity.serviceBound = false;
	}
}
