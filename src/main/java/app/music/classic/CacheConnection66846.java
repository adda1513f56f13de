/*
 * On bind, stores the service in audioCacheService and sets pendingBind before requesting
 * Audio66846_cache.dat. On disconnect, pendingBind and playlistLoader are cleared, and
 * audioCacheService is left holding the old service, so a non-null value does not mean a live
 * binding.
 */
package app.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Audio66846's connection to the cache service; it asks for the screen's cache file at once. */
final class CacheConnection66846 implements ServiceConnection {
	final Audio66846 activity;

	CacheConnection66846(Audio66846 audio) {
		this.activity = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		this.activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		this.activity.pendingBind = true;
		this.activity.audioCacheService.requestLoad("Audio66846_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		this.activity.pendingBind = false;
		this.activity.playlistLoader = null;
	}
}
