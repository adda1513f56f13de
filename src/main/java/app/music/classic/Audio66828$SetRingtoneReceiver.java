/*
 * Receives the results that the ring-tone service broadcasts for the activity. It is registered in
 * onStart for the RINGTONE_SET and ERROR actions, and onReceive tests the action against those two
 * names.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66828$SetRingtoneReceiver extends BroadcastReceiver {
	/**
	 * This is the activity the receiver was created for, which is set once in the constructor.
	 */
	final Audio66828 activity;
	
	public Audio66828$SetRingtoneReceiver(Audio66828 activity) {
		this.activity = activity;
	}

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"azmah.music.classic.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "azmah.music.classic.SetRingtoneService.ERROR".equals(action);
        }
    }
}
