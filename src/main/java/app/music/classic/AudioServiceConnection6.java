/*
 * Binds Audio66978 to the audio service. It stores the service, marks it bound and refreshes the
 * seek bar and the paused blink. It then reconciles playlists: an empty service takes the
 * activity's list, and when both hold the same list the activity adopts the service's instance, so
 * both share one cursor and one player state. Any deferred first-track play runs after that
 * reconciliation, and the mode icons are redrawn last. A disconnect only clears the bound flag.
 */
package app.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores the bound audio service for Audio66978 and brings the seek bar, the playlist and the
 * mode icons in line with it.
 */
final class AudioServiceConnection6 implements ServiceConnection {
    final Audio66978 activity;

    AudioServiceConnection6(Audio66978 audio) {
        this.activity = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast works only for the binder that AudioService returns from onBind.
        this.activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        this.activity.bound = true;
        this.activity.refreshSeekBar();
        if (this.activity.audioService.getPlayerState() == PlayerState.Paused) {
            this.activity.startTimeBlinking();
        }
        if (this.activity.playlist != null && this.activity.audioService != null) {
            Playlist servicePlaylist = this.activity.audioService.getPlaylist();
            // An empty service takes our playlist; one holding the same playlist replaces ours,
            // so both share the service's instance.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.refreshPlaylist();
                this.activity.audioService.setResumePending(Audio66978.sLoggingEnabled);
            } else if (this.activity.playlist.isSamePlaylist(servicePlaylist)) {
                // The adapter is switched to the same instance, so the highlighted row follows the
                // service's cursor.
                this.activity.playlist = servicePlaylist;
                this.activity.audioService.refreshPlaylist();
                this.activity.audioService.setResumePending(Audio66978.sLoggingEnabled);
                PlaylistAdapter adapter = (PlaylistAdapter) this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            // This runs after the reconciliation because the service's play does nothing until it
            // holds a non-empty list.
            if (this.activity.needsResync) {
                this.activity.playTrackAt(0);
                this.activity.needsResync = false;
            }
        }
        this.activity.updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // audioService keeps its last value; only the bound flag records the loss.
        this.activity.bound = false;
    }
}
