package app.music.classic;

import android.content.Context;

/**
 * What an interstitial ad interrupted, for AdCloseListener to resume when the ad closes. No ad
 * network is rebuilt, so nothing sets these.
 */
final class InterstitialHelperBase {
    static Context pendingContext;
    static boolean pendingPlay;
    static AudioItem pendingItem;
    static boolean playQueued;

    private InterstitialHelperBase() {
    }

    /** Marks the interrupted playback as resumed. */
    static void restorePlayback(Context context) {
        pendingPlay = false;
    }
}
