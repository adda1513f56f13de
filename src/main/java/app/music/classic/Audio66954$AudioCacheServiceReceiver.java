package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives cache service broadcasts; every intent is ignored.
 */
public class Audio66954$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * A strong reference to the activity.
	 */
	Audio66954 activity;
	
  @Override
  public void onReceive(Context context, Intent intent) {
    // Broadcasts from the cache service need no handling here.
  }
}
