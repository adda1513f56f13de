package app.music.classic;

/**
 * Holder of the current interstitial ad, called back by AdCloseListener. No ad network is
 * rebuilt, so there is never an ad to hold, load or report on.
 */
final class AdController {
    Object currentAd;

    void notifyAdClosed() {
    }

    void updateAdState() {
    }

    void loadNextAd() {
    }
}
