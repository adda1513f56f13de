package app.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores the bound audio service for Audio66957 and brings the seek bar, the playlist and the
 * mode icons in line with it.
 */
final class AudioServiceConnection66957 implements ServiceConnection {
    final Audio66957 activity;

    AudioServiceConnection66957(Audio66957 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();
        if (activity.audioService.getPlayerState() == PlayerState.Paused) {
            Audio66957.startBlinking(activity);
        }
        if (activity.playlist != null && activity.audioService != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            // An empty service takes our playlist; one holding the same playlist replaces ours,
            // so both share the service's instance.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refreshPlaylist();
                activity.audioService.setResumePending(Audio66957.autoStart);
            } else if (activity.playlist.isSamePlaylist(servicePlaylist)) {
                activity.playlist = servicePlaylist;
                activity.audioService.refreshPlaylist();
                activity.audioService.setResumePending(Audio66957.autoStart);
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            if (activity.pendingResume) {
                Audio66957.playFirstTrack(activity);
                Audio66957.clearPendingResume(activity);
            }
        }
        Audio66957.updateModeIndicators(activity);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.serviceBound = false;
    }
}
