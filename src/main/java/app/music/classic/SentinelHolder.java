/*
 * Keeps a single Sentinel, created at class initialization, for shared use.
 */
package app.music.classic;

final class SentinelHolder {
    public static final Sentinel token = new Sentinel((byte) 0);
}
