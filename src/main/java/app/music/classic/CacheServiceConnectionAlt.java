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
    // Cache loading starts at bind time from this screen's own data file.
    this.audio.audioCacheService.requestLoad("Audio66964_cache.dat");
    Audio66964.getCurrentIndex();
  }

  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    // The flag is cleared before the cache service reference is released.
    this.audio.serviceBound = false;
    Audio66964.releaseAudioCacheService(this.audio);
    Audio66964.getCurrentIndex();
  }
}
