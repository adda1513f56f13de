package app.music.classic;

import android.app.Activity;
import android.widget.Toast;

/** Shared by the screens that have no track-info item pending. */
final class UnableToGetInfoRunnable implements Runnable {
  final Activity audio;
  UnableToGetInfoRunnable(Activity audio) {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Dismisses dialog 3 first; duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
