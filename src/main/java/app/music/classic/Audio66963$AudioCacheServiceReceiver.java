/*
 * Receiver for the audio cache service's broadcasts; onReceive handles none of them, and the class
 * only holds an Audio66963 field.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66963$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio66963 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts need no handling here.
	}

}
