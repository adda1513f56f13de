/*
 * Reacts to an AdController's interstitial ad events and clears its currentAd. After a close it
 * resumes audio that InterstitialHelperBase left pending.
 */
package app.music.classic;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdListener;

final class AdCloseListener extends AdListener {
    final AdController host;

    AdCloseListener(AdController controller) {
        this.host = controller;
    }

    @Override
    public final void onAdClosed() {
        host.currentAd = null;
        Context ctx = InterstitialHelperBase.pendingContext;
        // Playback resumes only when both a context and pendingPlay were left behind. A pending
        // item goes to AudioService with the play-if-paused action and is then cleared; without an
        // item, playQueued is reset.
        if (ctx != null && InterstitialHelperBase.pendingPlay) {
            InterstitialHelperBase.restorePlayback(ctx);
            if (InterstitialHelperBase.pendingItem != null) {
                Intent intent = new Intent("azmah.music.classic.audio.action.PLAY_IF_PAUSED", null, ctx,
                        AudioService.class);
                intent.putExtra("azmah.music.classic.extra.AUDIO_ITEM", InterstitialHelperBase.pendingItem);
                ctx.startService(intent);
                InterstitialHelperBase.pendingItem = null;
            } else {
                InterstitialHelperBase.playQueued = false;
            }
        }
        // This runs on every close, so the next close sees no context unless one is stored again.
        InterstitialHelperBase.pendingContext = null;
        host.notifyAdClosed();
    }

    @Override
    public final void onAdFailedToLoad(int errorCode) {
        String msg = "onAdFailedToLoad " + errorCode;
        host.updateAdState();
        // The failed ad is dropped before loadNextAd starts the next request.
        host.currentAd = null;
        host.loadNextAd();
    }

    @Override
    public final void onAdLoaded() {
        host.updateAdState();
    }
}
