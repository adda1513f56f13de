package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives status messages from the {@link SetRingtoneService} service.
 */
public class Audio66957$SetRingtoneReceiver
    extends BroadcastReceiver
{
    /**
     * The activity.
     */
    final Audio66957 activity;

    /**
     * Creates a new instance of <code>SetRingtoneReceiver</code>.
     *
     * @param   activity    The activity to notify.
     */
    public Audio66957$SetRingtoneReceiver(Audio66957 activity)
    {
        super();
        this.activity = activity;
    }

    /**
     * Handles a status broadcast from the ringtone service.
     *
     * @param   context     The application or service context.
     * @param   intent      <code>Intent</code> object containing the event information.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Receives only RINGTONE_SET and ERROR, the actions Audio66957.onStart registers it for;
        // onStop unregisters it, and the activity reference is fixed for its lifetime.
        String action = intent.getAction();

        if(!"azmah.music.classic.SetRingtoneService.RINGTONE_SET".equals(action))
        {
            "azmah.music.classic.SetRingtoneService.ERROR".equals(action);
        }
    }
}
