package app.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores the bound audio service and brings the seek bar and playlist in line with it.
 */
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
		Audio66821 ha = this.activity;
		Audio66821.access$4000();
		if (this.activity.audioService.getState() == PlayerState.Paused) {
			Audio66821.access$6800(this.activity);
		}
		if (this.activity.playlist != null && this.activity.audioService != null) {
			Playlist playlist = this.activity.audioService.getPlaylist();
			// An empty service takes our playlist; a matching one replaces ours, so both share the
			// service's instance.
			if (playlist == null || playlist.size() == 0) {
				// the service has nothing loaded yet, hand it our playlist
				this.activity.audioService.setPlaylist(this.activity.playlist);
				this.activity.audioService.refresh();
				AudioService audioService = this.activity.audioService;
				Audio66821 ha2 = this.activity;
				audioService.applyPreference(Audio66821.access$4800());
			} else if (this.activity.playlist.matches(playlist)) {
				this.activity.playlist = playlist;
				this.activity.audioService.refresh();
				AudioService audioService = this.activity.audioService;
				Audio66821 ha3 = this.activity;
				audioService.applyPreference(Audio66821.access$4800());
				Audio66821 ha4 = this.activity;
				Audio66821.access$4800();
				// The adapter is pointed at the shared instance so the list shows the service's
				// playlist.
				PlaylistAdapter adapter = (PlaylistAdapter) this.activity.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			Audio66821 ha5 = this.activity;
			Audio66821.access$4800();
			// Runs only when a playlist and a service are both present.
			if (this.activity.pendingTrackSync) {
				Audio66821.access$7600(this.activity);
				Audio66821.access$7700(this.activity);
			}
		}
		Audio66821.access$7100(this.activity);
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the bound flag is cleared; audioService keeps its last reference.
		this.activity.serviceBound = false;
	}
}
