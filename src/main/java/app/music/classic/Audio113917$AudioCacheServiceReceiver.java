package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Audio113917 never registers this receiver and holds no field of this type.
 */
public class Audio113917$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio113917 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache broadcasts need no handling on this screen.
    }
}
