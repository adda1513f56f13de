/*
 * Applies the playlist manager service's results to the activity. A loaded or expanded playlist is
 * taken from Audio66934_PlaylistManager.getCurrentPlaylist, given the saved repeat and shuffle
 * modes, pushed to the audio service and shown in the list. A failed load falls back to expanding
 * the playlist, and an expansion error only takes down the refresh spinner. Each handler reads and
 * writes the activity's fields directly.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66934$PlaylistManagerReceiver extends BroadcastReceiver {
   final Audio66934 activity;

   public Audio66934$PlaylistManagerReceiver(Audio66934 audioActivity) {
      this.activity = audioActivity;
   }

   @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("azmah.music.classic.Audio66934.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
         // Computed before the activity's playlist is replaced, because it compares the service's
         // playlist with the old one: false with no service, true when the service has no playlist
         // or holds the same playlist as the activity did.
         boolean isCurrent = !(this.activity.audioService == null ||
                               (this.activity.audioService.getPlaylist() != null &&
                                !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)));
         // The modes are read first so the loaded playlist is given the saved repeat and shuffle
         // settings.
         RepeatMode repeatMode = this.activity.getRepeatMode();
         ShuffleMode shuffleMode = this.activity.getShuffleMode();
         Playlist playlist = Audio66934_PlaylistManager.getCurrentPlaylist();
         if (playlist != null) {
            this.activity.playlist = playlist;
            this.activity.playlist.setRepeatMode(repeatMode);
            this.activity.playlist.setShuffleMode(shuffleMode);
            this.activity.syncServicePlaylist(this.activity.playlist);
            this.activity.refreshPlaylistView(this.activity.getListView());
            this.activity.updateModeIndicators();
            // Only the loaded branch saves here; an expansion is requested with
            // SAVE_AFTER_EXPANDING set.
            this.activity.savePlaylist();
            if (isCurrent) {
               this.activity.audioService.setPlaylist(this.activity.playlist);
               this.activity.audioService.refreshPlaylist();
            }
            Audio66934 activity = this.activity;
            this.activity.updateSeekBar();
            // A paused player of this playlist gets its blinking time back after the seek bar is
            // refreshed.
            if (this.activity.audioService != null &&
                this.activity.isPlayingCurrentPlaylist() &&
                this.activity.audioService.getPlayerState() == PlayerState.Paused) {
               this.activity.startTimeBlinking();
            }
         }
      }
      else if ("azmah.music.classic.Audio66934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
         // No stored playlist could be loaded, so it is built again from the track resources.
         activity.expandPlaylist();
      }
      else if ("azmah.music.classic.Audio66934.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
         boolean isCurrent = !(this.activity.audioService == null ||
                               (this.activity.audioService.getPlaylist() != null &&
                                !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)));
         RepeatMode repeatMode = this.activity.getRepeatMode();
         ShuffleMode shuffleMode = this.activity.getShuffleMode();
         Playlist playlist = Audio66934_PlaylistManager.getCurrentPlaylist();

         if (playlist != null) {
            this.activity.playlist = playlist;
            this.activity.playlist.setRepeatMode(repeatMode);
            this.activity.playlist.setShuffleMode(shuffleMode);
            this.activity.syncServicePlaylist(this.activity.playlist);
            this.activity.refreshPlaylistView(this.activity.getListView());
            this.activity.updateModeIndicators();
            if (isCurrent) {
               this.activity.audioService.setPlaylist(this.activity.playlist);
               this.activity.audioService.refreshPlaylist();
            }
            Audio66934 activity = this.activity;
         }
         // Runs whether or not a playlist came back, so the refresh spinner is removed after every
         // expansion result.
         this.activity.hideRefreshProgress();
      }
      else if ("azmah.music.classic.Audio66934.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("azmah.music.classic.Audio66934.PlaylistManager.broadcast.ERROR".equals(action)) {
         String status = intent.getStringExtra("azmah.music.classic.PlaylistManager.extra.STATUS");
         if (status != null) {
            // Only ERROR_EXPANDING has a reaction; other statuses are parsed and left alone.
            PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
            switch (playlistStatus) {
               case ERROR_EXPANDING:
                  this.activity.hideRefreshProgress();
                  break;
            }
         }
      }
   }
}
