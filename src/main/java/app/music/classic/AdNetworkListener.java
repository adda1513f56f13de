package app.music.classic;

/**
 * Listener handed to AdNetwork.showBanner; no network calls it back.
 */
public interface AdNetworkListener {
}
