/*
 * Connects Audio113917 to AudioService. On connect it stores the service, refreshes the seek bar
 * and mode icons, starts time blinking if playback is paused, and reconciles the activity's
 * playlist with the service's. On disconnect only serviceBound is cleared.
 */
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
        // The binder must be a ServiceBinder, or the cast throws before serviceBound is set.
        host.audioService = (AudioService) ((ServiceBinder) service).getService();
        host.serviceBound = true;
        host.updateSeekBar();
        if (host.audioService.getPlayerState() == PlayerState.Paused) {
            host.startTimeBlinking();
        }
        if (host.playlist != null && host.audioService != null) {
            // If the service holds a non-empty playlist that isSamePlaylist rejects, both sides
            // keep their own lists.
            Playlist newPlaylist = host.audioService.getPlaylist();
            // An empty service takes this activity's playlist; a matching one replaces the
            // activity's list and adapter, so both share the service's instance.
            if (newPlaylist == null || newPlaylist.size() == 0) {
                host.audioService.setPlaylist(host.playlist);
                host.audioService.refreshPlaylist();
                host.audioService.setResumePending(Audio113917.showTitles);
            } else if (host.playlist.isSamePlaylist(newPlaylist)) {
                host.playlist = newPlaylist;
                host.audioService.refreshPlaylist();
                host.audioService.setResumePending(Audio113917.showTitles);
                PlaylistAdapter adapter = (PlaylistAdapter) host.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(newPlaylist);
                }
            }
            // needsListSync starts the first track once after the playlist is settled. The flag is
            // then cleared, so later connections skip this step unless it is set again.
            if (host.needsListSync) {
                host.playTrack(0);
                host.needsListSync = false;
            }
        }
        host.refreshModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        host.serviceBound = false;
    }
}
