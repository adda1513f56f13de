/*
 * On bind, stores the cache service on Audio66822 and sets pendingSetup, then requests
 * Audio66822_cache.dat, so the flag is already true while requestLoad runs. On disconnect,
 * pendingSetup is cleared along with the pending loader, while cacheService keeps its old
 * reference.
 */
package app.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Audio66822's connection to the cache service; it asks for the screen's cache file at once. */
final class CacheConnection2 implements ServiceConnection
{
    final Audio66822 activity;

    CacheConnection2(Audio66822 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        activity.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        activity.pendingSetup = true;
        activity.cacheService.requestLoad("Audio66822_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        activity.pendingSetup = false;
        Audio66822.clearPendingLoader(activity);
    }
}
