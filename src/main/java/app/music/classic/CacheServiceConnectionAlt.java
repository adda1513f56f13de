/*
 * Connects the Audio66964 screen to the cache service. On connect it stores the service from the
 * binder, sets serviceBound and requests a load of the screen's cache file. On disconnect it
 * clears serviceBound and trackInfoTask.
 */
package app.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionAlt implements ServiceConnection {
  final Audio66964 audio;
  CacheServiceConnectionAlt(Audio66964 audio) {
    this.audio = audio;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service)
  {
    ServiceBinder binder = (ServiceBinder)service;
    this.audio.audioCacheService = ((AudioCacheService)binder.getService());
    this.audio.serviceBound = true;
    this.audio.audioCacheService.requestLoad("Audio66964_cache.dat");
  }

  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    // The flag is cleared, then the cache task field; audioCacheService keeps its last reference.
    this.audio.serviceBound = false;
    this.audio.trackInfoTask = null;
  }
}
