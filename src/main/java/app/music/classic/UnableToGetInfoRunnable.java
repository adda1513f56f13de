package app.music.classic;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
  final Audio66963 audio;
  UnableToGetInfoRunnable(Audio66963 audio) {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Dismisses dialog 3 first; duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
