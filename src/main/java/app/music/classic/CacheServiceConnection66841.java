package app.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Audio66841's connection to the cache service; a bind asks it to load the screen's cache file. */
final class CacheServiceConnection66841 implements ServiceConnection {
	final Audio66841 activity;

	CacheServiceConnection66841(Audio66841 audio) {
		this.activity = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		this.activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		this.activity.serviceBoundFlag = true;
		this.activity.audioCacheService.requestLoad("Audio66841_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		this.activity.serviceBoundFlag = false;
		this.activity.pendingLoader = null;
	}
}
