/*
 * Holds the activity and receives set-ringtone service broadcasts; onReceive compares the action
 * with the RINGTONE_SET and ERROR strings and discards the comparison, so neither outcome changes
 * the activity.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives broadcasts from the set ringtone service */
public class Audio66822$SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio66822 activity;

    // ------------------------------------------------------------------
    
    public Audio66822$SetRingtoneReceiver(Audio66822 activity)
    {
        super();
        this.activity = activity;
    }

    // ------------------------------------------------------------------
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        if (!"azmah.music.classic.SetRingtoneService.RINGTONE_SET".equals(action))
            "azmah.music.classic.SetRingtoneService.ERROR".equals(action);
    }
}
