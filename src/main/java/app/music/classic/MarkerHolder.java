/*
 * Holds one shared Marker, built when this holder class initializes.
 */
package app.music.classic;

final class MarkerHolder {
    public static final Marker token = new Marker((byte) 0);
}
