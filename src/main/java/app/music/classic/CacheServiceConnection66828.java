package app.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Audio66828's connection to the cache service; a bind asks it to load the screen's cache file. */
final class CacheServiceConnection66828 implements ServiceConnection {
	final Audio66828 activity;

	CacheServiceConnection66828(Audio66828 audio) {
		this.activity = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		this.activity.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		this.activity.cacheServiceBound = true;
		this.activity.cacheService.requestLoad("Audio66828_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		this.activity.cacheServiceBound = false;
		this.activity.listHelper = null;
	}
}
