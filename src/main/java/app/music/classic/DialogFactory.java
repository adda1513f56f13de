package app.music.classic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Dialog id 0, which every screen reserves: the app title with an OK button.
 */
final class DialogFactory {
    private DialogFactory() {
    }

    static Dialog createDefaultDialog(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(ActivityHelper.getAppTitle(activity, ActivityHelper.getThemeId(activity)))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
