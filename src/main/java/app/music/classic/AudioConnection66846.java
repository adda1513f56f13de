package app.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores the bound audio service for Audio66846 and brings the seek bar, the playlist and the
 * mode icons in line with it.
 */
final class AudioConnection66846 implements ServiceConnection {
	final Audio66846 activity;

	AudioConnection66846(Audio66846 audio) {
		this.activity = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		this.activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
		this.activity.serviceBound = true;
		this.activity.updateSeekBar();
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
				this.activity.audioService.setResumePending(Audio66846.playbackEnabled);
			} else if (this.activity.playlist.isSamePlaylist(playlist)) {
				this.activity.playlist = playlist;
				this.activity.audioService.refreshPlaylist();
				this.activity.audioService.setResumePending(Audio66846.playbackEnabled);
				PlaylistAdapter adapter = (PlaylistAdapter) this.activity.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			if (this.activity.playlistNeedsRefresh) {
				this.activity.playTrackAt(0);
				this.activity.playlistNeedsRefresh = false;
			}
		}
		this.activity.updateShuffleIcon(this.activity.getPlaylistMode());
		this.activity.updateRepeatIcon(this.activity.getRepeatMode());
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		this.activity.serviceBound = false;
	}
}
