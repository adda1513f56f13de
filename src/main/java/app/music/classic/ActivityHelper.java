package app.music.classic;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar, theme and shared options-menu calls every screen makes. Only the "classic" theme
 * exists, and its id is 0 (screens keep -1 for "not yet looked up").
 */
final class ActivityHelper {
    private ActivityHelper() {
    }

    static int getThemeId(Context context) {
        return 0;
    }

    /**
     * Called once in onCreate; background is a drawable resource from ThemeHelper, 0 for none.
     */
    static void setupActionBar(ActionBar actionBar, boolean homeAsUp, int background) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        if (background != 0) {
            actionBar.setBackgroundDrawable(actionBar.getThemedContext().getResources().getDrawable(background));
        }
    }

    /**
     * Per-theme look; the classic theme keeps the bar and the activity's title as they are.
     */
    static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
    }

    /**
     * Called in onStart, where the bar may be null; re-applies applyTheme, so also nothing.
     */
    static void updateActionBar(ActionBar actionBar, int themeId) {
    }

    /**
     * The name put into R.string.listening_to when nothing is playing: the application label.
     */
    static String getAppTitle(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Items of default_options_menu a screen leaves unhandled. That menu holds only refresh,
     * which every screen handles, so nothing is handled here and the item goes on to the
     * superclass.
     */
    static boolean handleOptionsItemSelected(Activity activity, MenuItem item) {
        return false;
    }
}
