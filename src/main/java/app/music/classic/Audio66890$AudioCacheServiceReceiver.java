/*
 * Receives a broadcast and only calls Audio66890.isCacheObserverEnabled(); neither the intent nor
 * the context is read.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66890$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio66890 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		Audio66890.isCacheObserverEnabled();
	}
}
