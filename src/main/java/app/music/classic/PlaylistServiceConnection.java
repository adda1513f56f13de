/*
 * When the service binds, the binder is unwrapped to reach the AudioCacheService, the screen is
 * marked started and its cache file is requested. A disconnect clears the started flag and drops
 * the playlist observer.
 */
package app.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Audio66931's connection to the cache service; it asks for the screen's cache file at once. */
final class PlaylistServiceConnection implements ServiceConnection {
	final Audio66931 activity;

	PlaylistServiceConnection(Audio66931 audio) {
		this.activity = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		// The cast works only for a ServiceBinder; any other binder throws ClassCastException.
		this.activity.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		this.activity.isStarted = true;
		this.activity.cacheService.requestLoad("Audio66931_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		this.activity.isStarted = false;
		this.activity.playlistObserver = null;
	}
}
