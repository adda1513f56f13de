package app.music.classic;

import android.app.Activity;

/**
 * Called once in each screen's onCreate before it reads the display rotation; the screens rely
 * on no effect, so the window is left as the theme makes it.
 */
final class WindowHelper {
    private WindowHelper() {
    }

    static void configureWindow(Activity activity) {
    }
}
