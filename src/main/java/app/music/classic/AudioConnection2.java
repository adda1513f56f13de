package app.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores the bound audio service for Audio66847 and brings the seek bar, the playlist and the
 * mode icons in line with it.
 */
final class AudioConnection2 implements ServiceConnection {
    final Audio66847 activity;

    AudioConnection2(Audio66847 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        activity.serviceBound = true;
        activity.refreshSeekBar();
        if (activity.audioService.getPlayerState() == PlayerState.Paused) {
            activity.startProgressIndicator();
        }
        if (activity.playlist != null && activity.audioService != null) {
            Playlist playlist = activity.audioService.getPlaylist();
            // An empty service takes our playlist; one holding the same playlist replaces ours,
            // so both share the service's instance.
            if (playlist == null || playlist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refreshPlaylist();
                activity.audioService.setResumePending(Audio66847.debugFlag);
            } else if (activity.playlist.isSamePlaylist(playlist)) {
                activity.playlist = playlist;
                activity.audioService.refreshPlaylist();
                activity.audioService.setResumePending(Audio66847.debugFlag);
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            if (activity.needsRefresh) {
                activity.playTrack(0);
                activity.needsRefresh = false;
            }
        }
        activity.updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.serviceBound = false;
    }
}
