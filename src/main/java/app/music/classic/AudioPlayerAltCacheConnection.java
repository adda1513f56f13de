package app.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioPlayerAltCacheConnection implements ServiceConnection {
	final Audio66821 activity;

	AudioPlayerAltCacheConnection(Audio66821 audio) {
		this.activity = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		// A load from a fixed file name is requested as soon as the cache service binds.
		this.activity.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
		this.activity.cacheServiceBound = true;
		this.activity.cacheService.requestLoad("Audio66821_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// cacheService is not nulled on disconnect; only the bound flag and the loader field are
		// cleared.
		this.activity.cacheServiceBound = false;
		this.activity.playlistExpander = null;
	}
}
