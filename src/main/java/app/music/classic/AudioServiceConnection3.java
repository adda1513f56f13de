package app.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores the bound audio service for Audio66931 and brings the seek bar, the playlist and the
 * mode icons in line with it.
 */
final class AudioServiceConnection3 implements ServiceConnection {
	final Audio66931 activity;

	AudioServiceConnection3(Audio66931 audio) {
		this.activity = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		this.activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
		this.activity.serviceBound = true;
		this.activity.updateSeekBar();
		// A paused service makes the time label blink.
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
				this.activity.audioService.setResumePending(Audio66931.debugFlag);
			} else if (this.activity.playlist.isSamePlaylist(playlist)) {
				this.activity.playlist = playlist;
				this.activity.audioService.refreshPlaylist();
				this.activity.audioService.setResumePending(Audio66931.debugFlag);
				PlaylistAdapter adapter = (PlaylistAdapter) this.activity.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			if (this.activity.needsRefresh) {
				this.activity.playTrack(0);
				this.activity.needsRefresh = false;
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
