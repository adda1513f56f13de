/*
 * Receives the ringtone-service success and error broadcasts that the activity registers in
 * onStart and unregisters in onStop. onReceive compares the action with both but changes no
 * activity state.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio113917$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio113917 activity;

    public Audio113917$SetRingtoneReceiver(Audio113917 audio113917) {
        this.activity = audio113917;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"azmah.music.classic.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "azmah.music.classic.SetRingtoneService.ERROR".equals(action);
        }
    }
}
