package app.music.classic;

import android.content.Context;

/**
 * Finds the action bar background drawable of a theme by its name; 0 when there is none.
 */
final class ThemeHelper {
    int getThemeResource(Context context, String themeName) {
        return context.getResources().getIdentifier(themeName, "drawable", context.getPackageName());
    }
}
