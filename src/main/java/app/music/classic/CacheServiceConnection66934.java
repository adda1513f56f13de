/*
 * Binding stores the service in audioCacheService and sets bound, then requests
 * Audio66934_cache.dat. Disconnection clears only bound and trackInfoTask, so a non-null
 * audioCacheService does not by itself mean the service is still connected.
 */
package app.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Audio66934's connection to the cache service; it asks for the screen's cache file at once. */
final class CacheServiceConnection66934 implements ServiceConnection {
	final Audio66934 activity;

	CacheServiceConnection66934(Audio66934 audio) {
		this.activity = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		this.activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		this.activity.bound = true;
		this.activity.audioCacheService.requestLoad("Audio66934_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		this.activity.bound = false;
		this.activity.trackInfoTask = null;
	}
}
