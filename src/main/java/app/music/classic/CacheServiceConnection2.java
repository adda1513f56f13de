/*
 * Binding stores the service in cacheService and sets cacheBound, then requests
 * Audio66954_cache.dat with the flag already true. Losing the service clears cacheBound and drops
 * backgroundTask, but cacheService still points at the old service.
 */
package app.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Audio66954's connection to the cache service; it asks for the screen's cache file at once. */
final class CacheServiceConnection2 implements ServiceConnection {
	final Audio66954 activity;

	CacheServiceConnection2(Audio66954 audio) {
		this.activity = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		this.activity.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		this.activity.cacheBound = true;
		this.activity.cacheService.requestLoad("Audio66954_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		this.activity.cacheBound = false;
		this.activity.backgroundTask = null;
	}
}
