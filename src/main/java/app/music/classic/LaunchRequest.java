/*
 * Two final fields pair an Activity with an Intent; neither is checked for null when constructed.
 */
package app.music.classic;

import android.app.Activity;
import android.content.Intent;

/**
 * A screen start handed to ActivityTracker.launch.
 */
final class LaunchRequest {
    final Activity activity;
    final Intent intent;

    LaunchRequest(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }
}
