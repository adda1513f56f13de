/*
 * Handles the playlist-manager service's replies for the Audio113917 screen. A loaded or expanded
 * playlist replaces the activity's playlist and takes the shuffle and repeat modes held in
 * preferences. It is then passed to the playback service through applyPlaylistToService and
 * rebound to the list and the mode icons. A failed load starts an expansion instead. An expansion
 * or an expansion error ends the refresh spinner that expandPlaylist started.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio113917$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio113917 activity;

    public Audio113917$PlaylistManagerReceiver(Audio113917 audio113917) {
        this.activity = audio113917;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ends up true only when the service is connected and has no playlist or the same one. So
        // whenever it is still true at the setPlaylist calls, audioService is non-null.
        boolean attachToService = true;
        String action = intent.getAction();
        if ("azmah.music.classic.Audio113917.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Only hand the playlist back when the service has none or already plays this one
            if (this.activity.audioService == null || this.activity.audioService.getPlaylist() != null
                    && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)) {
                attachToService = false;
            }
            // The modes come from preferences before the playlist is swapped and are stamped onto
            // the new one, so the stored choice wins over what the manager's copy holds.
            RepeatMode repeatMode = this.activity.getRepeatMode();
            ShuffleMode shuffleMode = this.activity.getPlaylistMode();
            // A null result leaves the activity's previous playlist and list untouched.
            Playlist loaded = Audio113917_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
                this.activity.playlist = loaded;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setShuffleMode(shuffleMode);
                this.activity.applyPlaylistToService(this.activity.playlist);
                this.activity.bindListAdapter(this.activity.getListView());
                this.activity.refreshModeIcons();
                // Only the loaded case saves the playlist back; the expand request built in
                // expandPlaylist already carries SAVE_AFTER_EXPANDING.
                this.activity.savePlaylist();
                if (attachToService) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refreshPlaylist();
                }
                this.activity.updateSeekBar();
                // If the service is paused on this playlist, the time starts blinking, just as a
                // Paused broadcast would make it.
                if (this.activity.audioService != null && this.activity.isPlayingThisPlaylist()
                        && this.activity.audioService.getPlayerState() == PlayerState.Paused) {
                    this.activity.startTimeBlinking();
                }
            }
        } else if ("azmah.music.classic.Audio113917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A playlist that could not be loaded is rebuilt by expansion; the reply comes back as
            // PLAYLIST_EXPANDED or ERROR.
            this.activity.expandPlaylist();
        } else if ("azmah.music.classic.Audio113917.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (this.activity.audioService == null || this.activity.audioService.getPlaylist() != null
                    && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)) {
                attachToService = false;
            }
            RepeatMode repeatMode = this.activity.getRepeatMode();
            ShuffleMode shuffleMode = this.activity.getPlaylistMode();
            Playlist expanded = Audio113917_PlaylistManager.getCurrentPlaylist();
            if (expanded != null) {
                this.activity.playlist = expanded;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setShuffleMode(shuffleMode);
                this.activity.applyPlaylistToService(this.activity.playlist);
                this.activity.bindListAdapter(this.activity.getListView());
                this.activity.refreshModeIcons();
                if (attachToService) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refreshPlaylist();
                }
            }
            // Runs even when getCurrentPlaylist returned null, so the spinner ends with the
            // request.
            this.activity.hideRefreshProgress();
        } else if (!"azmah.music.classic.Audio113917.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "azmah.music.classic.Audio113917.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status names a PlaylistStatus, and valueOf throws IllegalArgumentException on an
            // unknown name. Only ERROR_EXPANDING hides the spinner. PLAYLIST_SAVED is excluded by
            // the first test and has no handling.
            String stringExtra = intent.getStringExtra("azmah.music.classic.PlaylistManager.extra.STATUS");
            if (stringExtra != null) {
                switch (PlaylistStatus.valueOf(stringExtra)) {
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
