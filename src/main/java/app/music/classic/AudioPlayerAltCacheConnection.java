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
		this.activity.cacheBound = true;
		this.activity.cacheService.requestLoad("Audio66821_cache.dat");
		Audio66821 ha = this.activity;
		Audio66821.access$4800();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// cacheService is not nulled on disconnect; only cacheBound is cleared before access$7800
		// runs.
		this.activity.cacheBound = false;
		Audio66821.access$7800(this.activity);
		Audio66821 ha = this.activity;
		Audio66821.access$4800();
	}
}
