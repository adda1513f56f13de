/*
 * Receiver the activity registers in onStart for the ringtone-set and ringtone-error broadcasts
 * and unregisters in onStop, holding the activity passed to its constructor.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66841$SetRingtoneReceiver extends BroadcastReceiver
{

	final Audio66841 activity;

	public Audio66841$SetRingtoneReceiver(Audio66841 audio66841)
	{
		super();
		activity = audio66841;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if(!"azmah.music.classic.SetRingtoneService.RINGTONE_SET".equals(action))
			"azmah.music.classic.SetRingtoneService.ERROR".equals(action);
	}
}
