/*
 * On bind, stores the service in cacheService and sets bindingFlag before requesting
 * Audio66957_cache.dat. On disconnect, bindingFlag is cleared and the static
 * Audio66957.clearTrackListTask runs. cacheService keeps its old reference, so bindingFlag, not a
 * null check, tells whether the service is connected.
 */
package app.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Audio66957's connection to the cache service; it asks for the screen's cache file at once. */
final class CacheServiceConnection66957 implements ServiceConnection {
    final Audio66957 activity;

    CacheServiceConnection66957(Audio66957 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        activity.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        activity.bindingFlag = true;
        activity.cacheService.requestLoad("Audio66957_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.bindingFlag = false;
        Audio66957.clearTrackListTask(activity);
    }
}
