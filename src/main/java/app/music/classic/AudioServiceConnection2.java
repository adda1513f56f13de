package app.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores the bound audio service for Audio66890 and brings the seek bar, the playlist and the
 * mode icons in line with it.
 */
final class AudioServiceConnection2 implements ServiceConnection {
    final Audio66890 activity;

    AudioServiceConnection2(Audio66890 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();
        if (activity.audioService.getPlayerState() == PlayerState.Paused) {
            activity.startTimeBlinking();
        }
        if (activity.playlist != null && activity.audioService != null) {
            Playlist playlist = activity.audioService.getPlaylist();
            // An empty service takes our playlist; one holding the same playlist replaces ours,
            // so both share the service's instance.
            if (playlist == null || playlist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refreshPlaylist();
                activity.audioService.setResumePending(Audio66890.debugFlag);
            } else if (activity.playlist.isSamePlaylist(playlist)) {
                activity.playlist = playlist;
                activity.audioService.refreshPlaylist();
                activity.audioService.setResumePending(Audio66890.debugFlag);
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            if (activity.pendingRestore) {
                activity.playTrack(0);
                activity.pendingRestore = false;
            }
        }
        activity.updateIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.serviceBound = false;
    }
}
