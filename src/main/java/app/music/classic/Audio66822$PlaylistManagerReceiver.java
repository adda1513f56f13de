/*
 * Applies playlist manager results to the Audio66822 activity. A loaded or expanded playlist is
 * taken from the manager's static current playlist, given the activity's saved repeat and shuffle
 * modes, handed to the audio service and shown in the list. A not-loaded result starts an
 * expansion instead, and an ERROR_EXPANDING status hides the progress indicator. The loaded and
 * expanded branches run the same steps, except that only the loaded one saves the playlist and
 * re-syncs the now-playing display. The activity's playlist field is replaced here, so any
 * reference taken before the broadcast still points at the old list.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 
 * Broadcast receiver registered to receive events from the playlist manager.
 */
public class Audio66822$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Audio66822 activity;

    public Audio66822$PlaylistManagerReceiver(Audio66822 activity)
    {
        super();
        this.activity = activity;
    }

    // --------------------------------------------------------------------

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Cleared when the service is missing or holds a different playlist, so setPlaylist below
        // only runs when the service held this playlist or none before the load.
        boolean synchronizeAudioService = true;
        final String action = intent.getAction();
        if ("azmah.music.classic.Audio66822.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            if (activity.audioService == null || (activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))
                synchronizeAudioService = false;
           
            // Read before activity.playlist is replaced, since both getters fall back to that
            // field when no preferences object is returned; the values then overwrite the modes
            // stored in the incoming playlist.
            final RepeatMode repeatMode = activity.getRepeatMode();
            final ShuffleMode playlistMode = activity.getShuffleMode();
            final Playlist newplaylist = Audio66822_PlaylistManager.getCurrentPlaylist();
            if (newplaylist != null)
            {
                activity.playlist = newplaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(playlistMode);
                // synchronizeAudioService may already install the playlist in the service; the
                // guarded block below sets it again only for a service that held the same playlist
                // or none.
                Audio66822.synchronizeAudioService(activity, activity.playlist);
                Audio66822.refreshActivityList(activity, activity.getListView());
                Audio66822.updateModeIndicators(activity);
                // Publishes the new playlist to the manager and starts its SAVE action with the
                // JSON file name.
                activity.savePlaylist();
                if (synchronizeAudioService)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
                Audio66822.updatesOnPlay();
                activity.updateNowPlaying();
                Audio66822.reportsMissingSeekBar();
                // Restarts the time blinking for a paused player, since none of the steps above
                // restore it.
                if (activity.audioService != null && activity.isPlayingCurrentPlaylist()
                        && activity.audioService.getPlayerState() == PlayerState.Paused)
                    Audio66822.startTimeBlinking(activity);
                Audio66822.handlesCacheEvents();
            }
        }
        else if ("azmah.music.classic.Audio66822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // No saved playlist could be used, so expandPlaylist starts the manager's EXPAND
            // action from the resource arrays and shows progress.
            activity.expandPlaylist();
        }
        else if ("azmah.music.classic.Audio66822.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            if (activity.audioService == null || (activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))
                synchronizeAudioService = false;

            final RepeatMode repeatMode = activity.getRepeatMode();
            final ShuffleMode playlistMode = activity.getShuffleMode();
            final Playlist newplaylist = Audio66822_PlaylistManager.getCurrentPlaylist();
            if (newplaylist != null)
            {
                activity.playlist = newplaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(playlistMode);
                Audio66822.synchronizeAudioService(activity, activity.playlist);
                Audio66822.refreshActivityList(activity, activity.getListView());
                Audio66822.updateModeIndicators(activity);
                if (synchronizeAudioService)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
                Audio66822.handlesCacheEvents();
            }
            // Progress is hidden even when no playlist came back, ending the indicator started by
            // expandPlaylist.
            activity.hideProgress();
        }
        else if (!"azmah.music.classic.Audio66822.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "azmah.music.classic.Audio66822.PlaylistManager.broadcast.ERROR".equals(action))
        {
            final String statusText = intent.getStringExtra("azmah.music.classic.PlaylistManager.extra.STATUS");
            if (statusText != null)
            {
                // valueOf throws if the status text is not a PlaylistStatus constant name; only
                // ERROR_EXPANDING changes anything, by hiding the progress indicator.
                final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                switch (status)
                {
                case ERROR_EXPANDING:
                    activity.hideProgress();
                    break;
                default:
                    break;
                }
            }
        }
    }
}
