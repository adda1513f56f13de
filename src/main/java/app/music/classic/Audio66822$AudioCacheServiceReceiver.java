/*
 * Handles each broadcast by calling the static Audio66822.handlesCacheEvents hook, which returns
 * false, and discards the result; the activity field is not read here.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives broadcasts from the audio cache service */
public class Audio66822$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio66822 activity;

    // ------------------------------------------------------------------
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Audio66822.handlesCacheEvents();
    }
}
