/*
 * Reacts to the playlist manager service's broadcasts by installing a loaded or expanded playlist
 * in the activity and, where allowed, in the audio service. The playlist is not carried in the
 * intent: it is read from the manager's static current-playlist holder, and a null there skips the
 * update. A load that found nothing starts an expansion. An expansion result, or an
 * ERROR_EXPANDING error, hides the refresh spinner.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66978$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio66978 activity;

    public Audio66978$PlaylistManagerReceiver(Audio66978 audio66978) {
        this.activity = audio66978;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Starts true and is cleared when the service should not be handed this playlist.
        boolean initializePlaylist = true;
        String action = intent.getAction();
        if ("azmah.music.classic.Audio66978.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // With no service, or a service that already holds a different playlist, the flag is
            // cleared. The service is then neither given nor refreshed with this playlist, which
            // also keeps the later service calls off a null service.
            if (this.activity.audioService == null || (this.activity.audioService.getPlaylist() != null
                    && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))) {
                initializePlaylist = false;
            }
            // Modes are read from preferences before the playlist is replaced, so the user's
            // stored choice overrides whatever the loaded file held.
            RepeatMode repeatMode = this.activity.getRepeatMode();
            ShuffleMode shuffleMode = this.activity.getShuffleMode();
            Playlist playlist = Audio66978_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.activity.playlist = playlist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setShuffleMode(shuffleMode);
                // syncServicePlaylist may carry the service's current track index into the new
                // playlist before the list adapter is rebound to it.
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.bindListAdapter(this.activity.getListView());
                this.activity.updateModeIcons();
                // The loaded playlist is written straight back, so the modes just applied are
                // saved too.
                this.activity.savePlaylist();
                if (initializePlaylist) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refreshPlaylist();
                }
                this.activity.refreshSeekBar();
                // If the service is paused on this playlist, the time blinks as it would after a
                // Paused broadcast.
                if (this.activity.audioService != null && this.activity.isPlayingPlaylist()
                        && this.activity.audioService.getPlayerState() == PlayerState.Paused) {
                    this.activity.startTimeBlinking();
                }
            }
        } else if ("azmah.music.classic.Audio66978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist was usable, so expandPlaylist asks the manager to build one from
            // the resource arrays.
            this.activity.expandPlaylist();
        } else if ("azmah.music.classic.Audio66978.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same steps as the loaded case, except that the playlist is not saved and the seek
            // bar is not refreshed here; expandPlaylist already asked for a save after expanding.
            if (this.activity.audioService == null || (this.activity.audioService.getPlaylist() != null
                    && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))) {
                initializePlaylist = false;
            }
            RepeatMode repeatMode = this.activity.getRepeatMode();
            ShuffleMode shuffleMode = this.activity.getShuffleMode();
            Playlist playlist = Audio66978_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.activity.playlist = playlist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setShuffleMode(shuffleMode);
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.bindListAdapter(this.activity.getListView());
                this.activity.updateModeIcons();
                if (initializePlaylist) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refreshPlaylist();
                }
            }
            // The spinner is hidden even when no playlist came back.
            this.activity.hideRefreshProgress();
        } else if (!"azmah.music.classic.Audio66978.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "azmah.music.classic.Audio66978.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Only ERROR reaches this branch; PLAYLIST_SAVED needs no handling.
            String stringExtra = intent.getStringExtra("azmah.music.classic.PlaylistManager.extra.STATUS");
            if (stringExtra != null) {
                // valueOf throws on a status name that PlaylistStatus lacks. Only ERROR_EXPANDING
                // ends the refresh spinner, and other statuses are ignored.
                switch (PlaylistStatus.valueOf(stringExtra)) {
                    case ERROR_EXPANDING:
                        this.activity.hideRefreshProgress();
                        return;
                    default:
                        return;
                }
            }
        }
    }
}
