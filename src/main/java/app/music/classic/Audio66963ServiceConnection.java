/*
 * Handles binding of the playback service for the Audio66963 screen. On connect it keeps the
 * service and refreshes the seek bar and status, plus the play buttons when the player is paused.
 * It then reconciles the screen's playlist with the service's, runs any pending resume and updates
 * the controls. Disconnection only clears audioBound.
 */
package app.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio66963ServiceConnection implements ServiceConnection {
  final Audio66963 audio;
  Audio66963ServiceConnection(Audio66963 audio) {
    this.audio = audio;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service)
  {
    ServiceBinder binder = (ServiceBinder)service;
    this.audio.audioService = ((AudioService)binder.getService());
    this.audio.audioBound = true;
    this.audio.updateSeekBar();
    Audio66963.updateStatus();

    // Only the Paused state refreshes the play buttons here; every state still reaches
    // updateControls at the end.
    PlayerState state = this.audio.audioService.getPlayerState();
    if (state == PlayerState.Paused) {
      Audio66963.updatePlayButtons(this.audio);
    }

    // With no screen playlist, both the playlist reconciliation and the pending-resume step are
    // skipped.
    if ((this.audio.playlist != null) && (this.audio.audioService != null)) {
      Playlist servicePlaylist = this.audio.audioService.getPlaylist();
      // An empty or missing service playlist is given the activity's. The service's copy of this
      // same playlist replaces the activity's, and the adapter is updated to match.
      if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
        this.audio.audioService.setPlaylist(this.audio.playlist);
        this.audio.audioService.refreshPlaylist();
        this.audio.audioService.setResumePending(Audio66963.getCurrentIndex());
      } else if (this.audio.playlist.isSamePlaylist(servicePlaylist)) {
        this.audio.playlist = servicePlaylist;

        this.audio.audioService.refreshPlaylist();
        this.audio.audioService.setResumePending(Audio66963.getCurrentIndex());
        Audio66963.getCurrentIndex();
        PlaylistAdapter adapter = (PlaylistAdapter)this.audio.getListAdapter();
        if (adapter != null) {
          adapter.setPlaylist(servicePlaylist);
        }
      }

      Audio66963.getCurrentIndex();

      // The resume runs only after the service holds the reconciled playlist, and resumePending
      // always comes before finishResume.
      if (this.audio.pendingResume) {
        Audio66963.resumePending(this.audio);

        Audio66963.finishResume(this.audio);
      }
    }

    Audio66963.updateControls(this.audio);
  }

  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    this.audio.audioBound = false;
  }
}
