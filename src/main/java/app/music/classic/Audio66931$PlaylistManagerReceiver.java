/*
 * Applies results from the playlist manager service to the activity. LOADED and EXPANDED both take
 * the manager's current playlist as the activity's own, carry over the stored repeat and shuffle
 * modes, pass it through syncServicePlaylist, rebuild the list and mode icons, and push it into
 * the service when the service had no playlist or an equivalent one. NOT_LOADED starts an
 * expansion instead. EXPANDED and an ERROR carrying ERROR_EXPANDING hide the refresh spinner;
 * SAVED does nothing.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66931$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio66931 activity;

    public Audio66931$PlaylistManagerReceiver(Audio66931 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("azmah.music.classic.Audio66931.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) { //$NON-NLS-1$
            // Decided before the activity's playlist is replaced, because isSamePlaylist must
            // compare the service playlist with the old one; after the swap the comparison would
            // use the new playlist.
            boolean propagatePlaylist = false;

            if (this.activity.audioService != null) {
                Playlist audioServicePlaylist = this.activity.audioService.getPlaylist();
                if ((audioServicePlaylist == null) || audioServicePlaylist.isSamePlaylist(this.activity.playlist)) {
                    propagatePlaylist = true;
                }
            }

            // Read before the swap. Both getters prefer the stored preferences and fall back to
            // the playlist only when preferences are unavailable, so the new playlist takes the
            // user's chosen modes.
            RepeatMode repeat = this.activity.getRepeatMode();
            ShuffleMode shuffle = this.activity.getShuffleMode();

            // A null current playlist leaves the activity, the list and the service untouched.
            Playlist loadedPlaylist = Audio66931_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                this.activity.playlist = loadedPlaylist;
                this.activity.playlist.setRepeatMode(repeat);
                this.activity.playlist.setShuffleMode(shuffle);
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.refreshList(this.activity.getListView());

                this.activity.updateShuffleIcon(this.activity.getShuffleMode());
                this.activity.updateRepeatIcon(this.activity.getRepeatMode());
                // Only the loaded branch saves here; expandPlaylist asks the manager to save after
                // expanding instead.
                this.activity.savePlaylist();
                if (propagatePlaylist) {
                    // propagatePlaylist can only be true when audioService was non-null at the
                    // check above.
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refreshPlaylist();
                }

                this.activity.updateSeekBar();
                // When the service is paused on this very playlist, the time blinker is started,
                // the same effect a Paused state broadcast has.
                if ((this.activity.audioService != null) &&
                    this.activity.isPlayingThisPlaylist() &&
                    (this.activity.audioService.getPlayerState() == PlayerState.Paused)) {
                    if (this.activity.timeBlinker != null) {
                        this.activity.timeBlinker.start();
                    }
                }
            }
        } else if ("azmah.music.classic.Audio66931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) { //$NON-NLS-1$
            // No playlist could be loaded, so one is built by expanding from the track resource
            // arrays, which also shows the refresh spinner.
            this.activity.expandPlaylist();
        } else if ("azmah.music.classic.Audio66931.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) { //$NON-NLS-1$
            boolean propagatePlaylist = false;

            if (this.activity.audioService != null) {
                Playlist audioServicePlaylist = this.activity.audioService.getPlaylist();
                if ((audioServicePlaylist == null) || audioServicePlaylist.isSamePlaylist(this.activity.playlist)) {
                    propagatePlaylist = true;
                }
            }

            RepeatMode repeat = this.activity.getRepeatMode();
            ShuffleMode shuffle = this.activity.getShuffleMode();

            Playlist expandedPlaylist = Audio66931_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
                this.activity.playlist = expandedPlaylist;
                this.activity.playlist.setRepeatMode(repeat);
                this.activity.playlist.setShuffleMode(shuffle);
                this.activity.syncServicePlaylist(this.activity.playlist);

                this.activity.refreshList(this.activity.getListView());
                this.activity.updateShuffleIcon(this.activity.getShuffleMode());
                this.activity.updateRepeatIcon(this.activity.getRepeatMode());

                if (propagatePlaylist) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refreshPlaylist();
                }
            }

            // Hidden whether or not a playlist came back, so an expansion reply always ends the
            // spinner.
            this.activity.hideRefreshProgress();
        } else if ("azmah.music.classic.Audio66931.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) { //$NON-NLS-1$
            /* no-op */
        } else if ("azmah.music.classic.Audio66931.PlaylistManager.broadcast.ERROR".equals(action)) { //$NON-NLS-1$
            String status = intent.getStringExtra("azmah.music.classic.PlaylistManager.extra.STATUS"); //$NON-NLS-1$

            if (status != null) {
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus;
                // only ERROR_EXPANDING has any effect.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus) {
                case ERROR_EXPANDING:
                    this.activity.hideRefreshProgress();
                    break;
                default:
                    break;
                }
            }
        }
    }
}
