/*
 * Applies the playlist manager's results to the activity. PLAYLIST_LOADED and PLAYLIST_EXPANDED
 * both take the playlist from the static Audio66957_PlaylistManager.getCurrentPlaylist slot, not
 * from the intent. They reapply the repeat and shuffle modes stored in preferences, hand the list
 * to the service, and refresh the list view and the mode indicators. The loaded branch also saves
 * the list and restarts the blinking time when the service is paused. PLAYLIST_NOT_LOADED starts
 * an expansion through expandPlaylist. An ERROR whose status is ERROR_EXPANDING hides the refresh
 * progress.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A receiver that listens for broadcasts from the playlist manager service.
 */
public class Audio66957$PlaylistManagerReceiver
    extends BroadcastReceiver
{
    /**
     * The activity.
     */
    final Audio66957 activity;

    /**
     * Creates a new instance of <code>PlaylistManagerReceiver</code>.
     */
    public Audio66957$PlaylistManagerReceiver(Audio66957 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Set when the service plays no other playlist than ours.
        boolean updateService = true;
        String action = intent.getAction();

        if("azmah.music.classic.Audio66957.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // The check runs before activity.playlist is replaced, so the service's list is
            // compared with the old list. updateService stays true only when the service exists
            // and holds either no playlist or one that isSamePlaylist matches. This also
            // guarantees that audioService is non-null inside the later updateService block.
            if(activity.audioService == null
               || (activity.audioService.getPlaylist() != null
                   && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))
            {
                updateService = false;
            }

            // The modes come from shared preferences through the activity's getters, so the user's
            // latest choice overrides whatever the loaded file stored.
            RepeatMode repeatMode = activity.getRepeatMode();
            ShuffleMode shuffleMode = activity.getPlaylistMode();

            // A null result leaves the activity's playlist unchanged and skips every refresh and
            // the save.
            Playlist loaded = Audio66957_PlaylistManager.getCurrentPlaylist();
            if(loaded != null)
            {
                activity.playlist = loaded;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);

                // syncServicePlaylist copies the service's current entry and player state onto the
                // new list before the list view and the shuffle and repeat indicators are redrawn
                // from it.
                Audio66957.syncServicePlaylist(activity, activity.playlist);
                Audio66957.refreshActivityList(activity, activity.getListView());
                Audio66957.updateModeIndicators(activity);
                // The save goes through the manager, so the reapplied modes are written back to
                // the playlist file.
                activity.savePlaylist();

                if(updateService)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }

                activity.updateSeekBar();

                // The list refresh and updateSeekBar do not restart blinking, so a service that is
                // paused on this list gets its blinking time started again here.
                if(activity.audioService != null
                   && activity.isPlayingPlaylist()
                   && activity.audioService.getPlayerState() == PlayerState.Paused)
                {
                    Audio66957.startBlinking(activity);
                }
            }
        }
        else if("azmah.music.classic.Audio66957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // Load the default playlist and save it.
            activity.expandPlaylist();
        }
        else if("azmah.music.classic.Audio66957.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            // This is the same check as in the PLAYLIST_LOADED branch: the service is left alone
            // when it holds a different list, and it is compared with the list from before this
            // broadcast.
            if(activity.audioService == null
               || (activity.audioService.getPlaylist() != null
                   && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))
            {
                updateService = false;
            }

            RepeatMode repeatMode = activity.getRepeatMode();
            ShuffleMode shuffleMode = activity.getPlaylistMode();

            Playlist loaded = Audio66957_PlaylistManager.getCurrentPlaylist();
            if(loaded != null)
            {
                activity.playlist = loaded;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);

                Audio66957.syncServicePlaylist(activity, activity.playlist);
                Audio66957.refreshActivityList(activity, activity.getListView());
                Audio66957.updateModeIndicators(activity);

                if(updateService)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
            }

            // The progress indicator started by expandPlaylist is hidden whether or not a playlist
            // arrived, so a null result still ends the refresh.
            activity.hideRefreshProgress();
        }
        else if(!"azmah.music.classic.Audio66957.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "azmah.music.classic.Audio66957.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String status = intent.getStringExtra("azmah.music.classic.PlaylistManager.extra.STATUS");
            if(status != null)
            {
                // valueOf throws for any name that is not a PlaylistStatus constant. Of the
                // statuses, only ERROR_EXPANDING changes anything: it ends the refresh progress so
                // that the indicator does not spin forever after a failed expansion.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch(playlistStatus)
                {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
