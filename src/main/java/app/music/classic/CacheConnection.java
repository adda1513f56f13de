/*
 * Binds Audio113917 to AudioCacheService. On connect it stores the service, sets cacheBound and
 * asks the service to load the activity's cache file; on disconnect it clears cacheBound and
 * playlistLoadTask.
 */
package app.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheConnection implements ServiceConnection {
    final Audio113917 host;

    CacheConnection(Audio113917 activity) {
        this.host = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        host.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        host.cacheBound = true;
        host.cacheService.requestLoad("Audio113917_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        host.cacheBound = false;
        host.playlistLoadTask = null;
    }
}
