package app.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores the bound audio service for Audio66822 and brings the seek bar, the playlist and the
 * mode icons in line with it.
 */
final class AudioConnection66822 implements ServiceConnection
{
    final Audio66822 activity;

    AudioConnection66822(Audio66822 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        activity.serviceBound = true;
        activity.updateNowPlaying();
        if (activity.audioService.getPlayerState() == PlayerState.Paused)
            Audio66822.startTimeBlinking(activity);
        if (activity.playlist != null && activity.audioService != null)
        {
            final Playlist playlist = activity.audioService.getPlaylist();
            // An empty service takes our playlist; one holding the same playlist replaces ours,
            // so both share the service's instance.
            if (playlist == null || playlist.size() == 0)
            {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refreshPlaylist();
                activity.audioService.setResumePending(Audio66822.debugFlagUnused);
            }
            else if (activity.playlist.isSamePlaylist(playlist))
            {
                activity.playlist = playlist;
                activity.audioService.refreshPlaylist();
                activity.audioService.setResumePending(Audio66822.debugFlagUnused);
                final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            if (activity.needsPlaylistSync)
            {
                Audio66822.playFirstTrack(activity);
                Audio66822.clearPlaylistSync(activity);
            }
        }
        Audio66822.updateModeIndicators(activity);
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        activity.serviceBound = false;
    }
}
