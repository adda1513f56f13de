/*
 * Receives the ringtone service's success and error broadcasts for the activity; both actions are
 * matched, but neither branch does anything, so no outcome changes the screen.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66931$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio66931 activity;
    
    public Audio66931$SetRingtoneReceiver(Audio66931 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("azmah.music.classic.SetRingtoneService.RINGTONE_SET".equals(action)) { //$NON-NLS-1$
            //no-op
        } else if ("azmah.music.classic.SetRingtoneService.ERROR".equals(action)) { //$NON-NLS-1$
            //no-op
        }
    }
}
