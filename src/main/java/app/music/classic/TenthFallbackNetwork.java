package app.music.classic;

/**
 * Type of an AdNetworkChain slot that nothing ever fills; no ad network is rebuilt.
 */
abstract class TenthFallbackNetwork extends AdNetwork {
}
