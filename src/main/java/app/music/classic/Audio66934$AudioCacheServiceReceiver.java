/*
 * Broadcast receiver holding a package-visible reference to the audio activity; onReceive only
 * copies that reference into a local.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66934$AudioCacheServiceReceiver
   extends BroadcastReceiver {

   Audio66934 activity;

   @Override
   public void
   onReceive(Context context, Intent intent) {
      Audio66934 activity = this.activity;
   }
}
