package app.music.classic;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * One ad network in AdNetworkChain. No network is rebuilt: the lifecycle hooks do nothing, and
 * every subclass reports itself unavailable.
 */
public abstract class AdNetwork {
    /** The chain that chose this network, for asking it for the next fallback. */
    FallbackListener chain;
    boolean chained;

    void notifyCreate(Activity activity) {
    }

    void notifyResume(Activity activity) {
    }

    void notifyPause(Activity activity) {
    }

    protected abstract boolean showIn(Activity activity, View container);

    public abstract boolean showBanner(Activity activity, ViewGroup container, AdNetworkListener listener);

    protected abstract boolean isAvailable();

    protected abstract int getNetworkId();
}
