/*
 * Receiver that Audio66890.onStart registers for the SetRingtoneService RINGTONE_SET and ERROR
 * broadcasts. It keeps the activity passed to its constructor.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66890$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio66890 activity;
	
	public Audio66890$SetRingtoneReceiver(Audio66890 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context arg0, Intent intent) {
		String action = intent.getAction();

		if("azmah.music.classic.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if("azmah.music.classic.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
