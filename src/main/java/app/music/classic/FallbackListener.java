package app.music.classic;

import android.app.Activity;
import android.view.View;

/**
 * What a network calls back when it shows nothing, so the next fallback network is tried.
 */
interface FallbackListener {
    void resetFallbackIndex();

    void showNextFallbackNetwork(Activity activity, View container);
}
