package app.music.classic;

import android.view.View;

final class ToggleVisibilityAltRunnable implements Runnable {
  final Audio66964 audio;
  ToggleVisibilityAltRunnable(Audio66964 audio) {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    // Each run shows or hides currentTimeView and flips blinkVisible
    // for the next run.
    if (this.audio.currentTimeView != null) {
      if (this.audio.blinkVisible)
        this.audio.currentTimeView.setVisibility(View.VISIBLE);
      else {
        this.audio.currentTimeView.setVisibility(View.INVISIBLE);
      }
      this.audio.blinkVisible = (!this.audio.blinkVisible);
    }
  }
}
