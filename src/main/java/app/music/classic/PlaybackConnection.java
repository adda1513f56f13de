package app.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackConnection implements ServiceConnection {
    final Audio113917 host;

    PlaybackConnection(Audio113917 activity) {
        this.host = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // Assumes the binder is a ServiceBinder; any other binder throws ClassCastException here.
        host.audioService = (AudioService) ((ServiceBinder) service).getService();
        host.serviceBound = true;
        host.updateSeekBar();
        Audio113917.refreshPlayerState();
        if (host.audioService.getPlayerState() == PlayerState.Paused) {
            Audio113917.onPausedState(host);
        }
        if (host.playlist != null && host.audioService != null) {
            Playlist newPlaylist = host.audioService.getPlaylist();
            // An empty service takes this activity's playlist; a differing one replaces the
            // activity's list and adapter.
            if (newPlaylist == null || newPlaylist.size() == 0) {
                host.audioService.setPlaylist(host.playlist);
                host.audioService.refresh();
                host.audioService.setPlayMode(Audio113917.getPlayMode());
            } else if (host.playlist.differsFrom(newPlaylist)) {
                host.playlist = newPlaylist;
                host.audioService.refresh();
                host.audioService.setPlayMode(Audio113917.getPlayMode());
                Audio113917.getPlayMode();
                PlaylistAdapter adapter = (PlaylistAdapter) host.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(newPlaylist);
                }
            }
            Audio113917.getPlayMode();
            // Position is restored only after the playlist above is settled.
            if (host.needsListSync) {
                Audio113917.restoreListPosition(host);
                Audio113917.restoreTrackInfoView(host);
            }
        }
        // Runs on every connection, even when the activity has no playlist.
        Audio113917.onConnectionReady(host);
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        host.serviceBound = false;
    }
}
