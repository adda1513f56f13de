/*
 * Stores Audio66890's AudioCacheService from the binder, marks it bound and at once requests the
 * screen's cache file. On disconnect it clears the flag and drops the playlist loader reference.
 */
package app.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Audio66890's connection to the cache service; it asks for the screen's cache file at once. */
final class PlayerServiceConnection66890 implements ServiceConnection {
    final Audio66890 activity;

    PlayerServiceConnection66890(Audio66890 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        activity.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        activity.isBound = true;
        activity.cacheService.requestLoad("Audio66890_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.isBound = false;
        // Only the reference is dropped; the loader is not cancelled here.
        activity.playlistLoader = null;
    }
}
