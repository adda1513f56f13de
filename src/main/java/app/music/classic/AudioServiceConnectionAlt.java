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
    // Assumes an in-process ServiceBinder; another binder type throws ClassCastException.
    ServiceBinder binder = (ServiceBinder)service;
    this.audio.audioService = ((AudioService)binder.getService());
    this.audio.serviceConnected = true;
    this.audio.updateSeekBar();

    Audio66964.updateStatus();
    PlayerState state = this.audio.audioService.getState();
    if (state == PlayerState.Paused) {
      Audio66964.updatePlayButtons(this.audio);
    }

    if ((this.audio.playlist != null) && (this.audio.audioService != null)) {
      Playlist servicePlaylist = this.audio.audioService.getPlaylist();
      // The service adopts the activity's playlist when it has none. Otherwise a differing service
      // playlist replaces the activity's, and the adapter follows it.
      if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
        this.audio.audioService.setPlaylist(this.audio.playlist);
        this.audio.audioService.reloadPlaylist();
        this.audio.audioService.setCurrentIndex(Audio66964.getCurrentIndex());
      } else if (this.audio.playlist.differsFrom(servicePlaylist)) {
        this.audio.playlist = servicePlaylist;

        this.audio.audioService.reloadPlaylist();
        this.audio.audioService.setCurrentIndex(Audio66964.getCurrentIndex());
        Audio66964.getCurrentIndex();
        PlaylistAdapter adapter = (PlaylistAdapter)this.audio.getListAdapter();
        if (adapter != null) {
          adapter.updatePlaylist(servicePlaylist);
        }
      }

      Audio66964.getCurrentIndex();

      // A refresh held back until binding is carried out now that audioService is set.
      if (this.audio.needsRefresh) {
        Audio66964.resumePending(this.audio);
        Audio66964.finishResume(this.audio);
      }
    }

    Audio66964.updateControls(this.audio);
  }

  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    // Only the connection flag is cleared; audioService keeps its last reference.
    this.audio.serviceConnected = false;
  }
}
