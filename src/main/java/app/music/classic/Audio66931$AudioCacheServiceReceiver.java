/*
 * Receiver holding an activity reference; onReceive only copies that reference into a local and
 * changes nothing.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66931$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio66931 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Audio66931 localActivity = activity;
    }
}
