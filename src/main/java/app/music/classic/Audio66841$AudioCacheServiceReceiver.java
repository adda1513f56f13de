/*
 * Broadcast receiver for audio cache events that keeps a reference to the owning Audio66841
 * activity in its activity field.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66841$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio66841 activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// cache broadcasts need no handling here
	}
}
