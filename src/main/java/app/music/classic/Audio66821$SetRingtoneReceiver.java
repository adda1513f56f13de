/*
 * Receives the two broadcasts sent by the ring tone setting service, RINGTONE_SET and ERROR,
 * matching each action by string comparison; Audio66821 registers it in onStart and unregisters it
 * in onStop.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66821$SetRingtoneReceiver extends BroadcastReceiver {

	final Audio66821 activity;

	public Audio66821$SetRingtoneReceiver(Audio66821 activity) {

		this.activity = activity;

	}

	@Override
	public void onReceive(Context arg0, Intent arg1) {

		final String action = arg1.getAction();

		if ("azmah.music.classic.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("azmah.music.classic.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
