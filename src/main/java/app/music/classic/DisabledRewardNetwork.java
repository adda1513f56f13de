/*
 * An inert AdNetwork: both show methods return false and leave their views alone, isAvailable is
 * false, and getNetworkId is 0. It is the declared type of AdNetworkChain's eleventh slot.
 */
package app.music.classic;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class DisabledRewardNetwork extends AdNetwork {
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
