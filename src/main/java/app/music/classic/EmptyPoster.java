package app.music.classic;

import android.widget.Toast;

/** No item to show info for: Audio66890 drops the progress dialog and says so. */
final class EmptyPoster implements Runnable {
    final Audio66890 activity;

    EmptyPoster(Audio66890 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
