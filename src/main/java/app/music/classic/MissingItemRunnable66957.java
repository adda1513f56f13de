package app.music.classic;

import android.widget.Toast;

/** No item to show info for: Audio66957 drops the progress dialog and says so. */
final class MissingItemRunnable66957 implements Runnable {
    final Audio66957 activity;

    MissingItemRunnable66957(Audio66957 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
