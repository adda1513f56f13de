package app.music.classic;

import android.widget.Toast;

/** Drops Audio66964's "getting track info" dialog and says that no track info can be had. */
final class NoTrackPoster implements Runnable {
    final Audio66964 activity;

    NoTrackPoster(Audio66964 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
