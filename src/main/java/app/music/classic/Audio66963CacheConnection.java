/*
 * Connects the Audio66963 screen to its cache service. On connect it takes the service from the
 * binder, marks the cache as bound and asks the service to load the screen's cache file. On
 * disconnect it clears the bound flag and hands the screen to releaseCacheService.
 */
package app.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio66963CacheConnection implements ServiceConnection {
  final Audio66963 audio;
  Audio66963CacheConnection(Audio66963 audio) {
    this.audio = audio;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service)
  {
    ServiceBinder binder = (ServiceBinder)service;
    this.audio.cacheService = ((AudioCacheService)binder.getService());
    this.audio.cacheBound = true;
    this.audio.cacheService.requestLoad("Audio66963_cache.dat");
    Audio66963.getCurrentIndex();
  }

  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    this.audio.cacheBound = false;
    Audio66963.releaseCacheService(this.audio);
    Audio66963.getCurrentIndex();
  }
}
