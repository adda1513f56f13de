package app.music.classic;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Slot seven of AdNetworkChain. No ad network is rebuilt: it shows nothing, reports itself
 * unavailable, and its id is 0.
 */
public final class LeadBoltNetwork extends AdNetwork {
    @Override
    protected final boolean showIn(Activity activity, View container) {
        return false;
    }

    @Override
    public final boolean showBanner(Activity activity, ViewGroup container, AdNetworkListener listener) {
        return false;
    }

    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    protected final int getNetworkId() {
        return 0;
    }
}
