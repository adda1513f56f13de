/*
 * Broadcast receiver that keeps a package-visible reference to the activity and reads it into a
 * local on each broadcast.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66828$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio66828 activity;
	
	@Override
    public void onReceive(Context context, Intent intent) {
		Audio66828 current = activity;
	}
}
