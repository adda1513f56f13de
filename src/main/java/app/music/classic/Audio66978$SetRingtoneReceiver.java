/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the activity; onReceive
 * compares the action with both but changes nothing in either case.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66978$SetRingtoneReceiver extends BroadcastReceiver
{
  final Audio66978 activity;
  
  public Audio66978$SetRingtoneReceiver(Audio66978 paramAudio66978)
  {
    activity = paramAudio66978;
  }
  
  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    String action = paramIntent.getAction();
    if (!"azmah.music.classic.SetRingtoneService.RINGTONE_SET".equals(action))
    {
      "azmah.music.classic.SetRingtoneService.ERROR".equals(action);
    }
  }
}
