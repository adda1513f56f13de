/*
 * A broadcast receiver holding a reference to the Audio66821 activity; its onReceive returns at
 * once when that reference is null.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the results from the cache service.
 */
public class Audio66821$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio66821 activity;

	@Override
	public void onReceive(Context context, Intent intent) {

		if (activity == null)
			return;
		
	}
}
