/*
 * An empty type; its package-only byte constructor ignores its argument.
 */
package app.music.classic;

public final class Sentinel {
    private Sentinel() {
    }

    Sentinel(byte b) {
        this();
    }
}
