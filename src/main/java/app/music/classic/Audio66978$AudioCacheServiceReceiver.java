/*
 * Broadcast receiver for cache-service broadcasts; onReceive ignores every intent, so a delivery
 * changes nothing.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66978$AudioCacheServiceReceiver extends BroadcastReceiver
{
  Audio66978 activity;
  
  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    // Cache broadcasts need no handling here.
  }
}
