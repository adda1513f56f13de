/*
 * On bind, Audio66847 gets the service in cacheService, and cacheBound is set before
 * Audio66847_cache.dat is requested. On disconnect, cacheBound goes false and expandTask is
 * dropped. cacheService is not cleared, so a non-null cacheService does not mean the service is
 * connected.
 */
package app.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Audio66847's connection to the cache service; it asks for the screen's cache file at once. */
final class CacheServiceConnection66847 implements ServiceConnection {
    final Audio66847 activity;

    CacheServiceConnection66847(Audio66847 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        activity.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        activity.cacheBound = true;
        activity.cacheService.requestLoad("Audio66847_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.cacheBound = false;
        activity.expandTask = null;
    }
}
