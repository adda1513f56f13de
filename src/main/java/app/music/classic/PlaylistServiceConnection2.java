/*
 * When the service binds, the binder is unwrapped to reach the AudioCacheService, the screen is
 * marked connected and its cache file is requested. A disconnect clears the connected flag and
 * drops the track-info loader reference.
 */
package app.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Audio66978's connection to the cache service; it asks for the screen's cache file at once. */
final class PlaylistServiceConnection2 implements ServiceConnection {
    final Audio66978 activity;

    PlaylistServiceConnection2(Audio66978 audio) {
        this.activity = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast works only for a ServiceBinder; any other binder throws ClassCastException.
        this.activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        this.activity.connected = true;
        // Called through the field set above, so that field must be assigned first.
        this.activity.audioCacheService.requestLoad("Audio66978_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.activity.connected = false;
        this.activity.trackInfoLoader = null;
    }
}
