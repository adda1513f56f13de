// Stand-in for the Google Mobile Ads SDK's AdListener (not on Maven Central; no ad network is
// rebuilt). Only the three callbacks AdCloseListener overrides, in the old SDK's int form.
package com.google.android.gms.ads;

public abstract class AdListener {
    public AdListener() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
