/*
 * Receives the ringtone service's two result broadcasts, RINGTONE_SET and ERROR, which the
 * activity registers for in onStart and drops in onStop; onReceive tells them apart by action and
 * takes no further step for either.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66934$SetRingtoneReceiver extends BroadcastReceiver {
   final Audio66934 activity;

   public Audio66934$SetRingtoneReceiver(Audio66934 audioActivity) {
      this.activity = audioActivity;
   }

   @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("azmah.music.classic.SetRingtoneService.RINGTONE_SET".equals(action)) {}
      else if ("azmah.music.classic.SetRingtoneService.ERROR".equals(action)) {}
   }
}
