/*
 * A stateless type whose instances can be made only inside this package.
 */
package app.music.classic;

public final class Marker {
    private Marker() {
    }

    Marker(byte b) {
        this();
    }
}
