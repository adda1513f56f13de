package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives notifications from the audio cache service.
 */
public class Audio66957$AudioCacheServiceReceiver
    extends BroadcastReceiver
{
    /**
     * The activity.
     */
    Audio66957 activity;

    /**
     * Audio66957.onStart registers only the audio service, ringtone and playlist manager
     * receivers, not this one.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Audio66957 r = activity;
    }
}
