/*
 * On connect, stores the cache service on the activity, marks it connected and asks it to load
 * this screen's fixed cache file. On disconnect, it clears the flag and the activity's loader
 * reference.
 */
package app.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Audio66850's connection to the cache service; it asks for the screen's cache file at once. */
final class AudioCacheServiceConnection66850 implements ServiceConnection {
	final Audio66850 activity;

	AudioCacheServiceConnection66850(Audio66850 audio) {
		this.activity = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		// The cast expects a ServiceBinder wrapping an AudioCacheService; another binder throws
		// ClassCastException.
		this.activity.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		this.activity.serviceConnected = true;
		// The load is requested only after the service field and flag are set.
		this.activity.cacheService.requestLoad("Audio66850_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		this.activity.serviceConnected = false;
		// The loader is not recreated here.
		this.activity.loader = null;
	}
}
