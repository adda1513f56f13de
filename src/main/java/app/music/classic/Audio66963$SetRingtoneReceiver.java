/*
 * Receives the ringtone service's set and error broadcasts for an Audio66963 screen; onReceive
 * reads the action but changes nothing in either case.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66963$SetRingtoneReceiver extends BroadcastReceiver {

	/**
	 * Must equal Audio66963's copies used in its IntentFilter.
	 */
	private static final String RING_TONE_SET = "azmah.music.classic.SetRingtoneService.RINGTONE_SET";
	private static final String RINGTONE_SET_ERROR = "azmah.music.classic.SetRingtoneService.ERROR";

	final Audio66963 activity;

	public Audio66963$SetRingtoneReceiver(Audio66963 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		if (!RING_TONE_SET.equals(action)) {
			RINGTONE_SET_ERROR.equals(action);
		}
	}
}
