package app.music.classic;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The lifecycle points every screen forwards; create, resume, pause and destroy go on to the ad
 * chain.
 */
final class ActivityTracker {
    private ActivityTracker() {
    }

    /**
     * contentLayout is R.id.contentLayout and may be null.
     */
    static void onCreate(Activity activity, LinearLayout contentLayout) {
        AdNetworkChain.notifyCreate(activity);
    }

    static void onBackPressed(Activity activity) {
    }

    static void onStart(Activity activity) {
    }

    static void onResume(Activity activity) {
        AdNetworkChain.notifyResume(activity);
    }

    static void onPause(Activity activity) {
        AdNetworkChain.notifyPause(activity);
    }

    static void onStop(Activity activity) {
    }

    static void onRestart() {
    }

    static void onDestroy(Activity activity) {
        AdNetworkChain.notifyDestroy();
    }

    static void prepare() {
    }

    static void launch(Activity activity, LaunchRequest request) {
        request.activity.startActivity(request.intent);
    }
}
