package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the set-ringtone service's result and error broadcasts; neither action changes the
 * activity.
 */
public class Audio66954$SetRingtoneReceiver extends BroadcastReceiver {
	/**
	 * A strong reference to the activity.
	 */
	final Audio66954 activity;
	
	/**
	 * Constructs an instance of the receiver class with a strong reference
	 * to a {@link Audio66954} activity.
	 * @param activity
	 */
	public Audio66954$SetRingtoneReceiver(Audio66954 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
  public void onReceive(Context context, Intent intent) {
  	String action = intent.getAction();
  	if (! "azmah.music.classic.SetRingtoneService.RINGTONE_SET".equals(action)) {
  	  "azmah.music.classic.SetRingtoneService.ERROR".equals(action);
  	}
	}
}
