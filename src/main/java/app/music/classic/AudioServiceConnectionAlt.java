/*
 * Handles binding of the playback service for the Audio66964 screen. On connect it stores the
 * service, sets serviceConnected and refreshes the seek bar, and starts the time blink when the
 * player is paused. It then reconciles the screen's and the service's playlists and may start the
 * first track. Disconnection only clears serviceConnected.
 */
package app.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnectionAlt implements ServiceConnection {
  final Audio66964 audio;

  AudioServiceConnectionAlt(Audio66964 audio) {
    this.audio = audio;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service)
  {
    ServiceBinder binder = (ServiceBinder)service;
    this.audio.audioService = ((AudioService)binder.getService());
    this.audio.serviceConnected = true;
    this.audio.updateSeekBar();

    PlayerState state = this.audio.audioService.getPlayerState();
    if (state == PlayerState.Paused) {
      this.audio.startTimeBlinking();
    }

    if ((this.audio.playlist != null) && (this.audio.audioService != null)) {
      Playlist servicePlaylist = this.audio.audioService.getPlaylist();
      // The service adopts the activity's playlist when it has none. Otherwise the service's copy
      // of this same playlist replaces the activity's, and the adapter follows it.
      if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
        this.audio.audioService.setPlaylist(this.audio.playlist);
        this.audio.audioService.refreshPlaylist();
        this.audio.audioService.setResumePending(Audio66964.debugEnabled);
      } else if (this.audio.playlist.isSamePlaylist(servicePlaylist)) {
        this.audio.playlist = servicePlaylist;

        this.audio.audioService.refreshPlaylist();
        this.audio.audioService.setResumePending(Audio66964.debugEnabled);
        PlaylistAdapter adapter = (PlaylistAdapter)this.audio.getListAdapter();
        if (adapter != null) {
          adapter.setPlaylist(servicePlaylist);
        }
      }

      // needsRefresh starts track 0 once and is then cleared, so a later reconnect restarts
      // playback only if the flag is set again.
      if (this.audio.needsRefresh) {
        this.audio.playTrack(0);
        this.audio.needsRefresh = false;
      }
    }

    // The indicators are updated on every connect, whether or not a playlist was present.
    this.audio.updateIndicators();
  }

  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    this.audio.serviceConnected = false;
  }
}
