package app.music.classic;

import android.widget.Toast;

/** No item to show info for: Audio66978 drops the progress dialog and says so. */
final class NullItemRunnable2 implements Runnable {
    final Audio66978 activity;

    NullItemRunnable2(Audio66978 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
