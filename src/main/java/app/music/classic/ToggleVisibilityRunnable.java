package app.music.classic;

import android.view.View;

final class ToggleVisibilityRunnable implements Runnable {
  final Audio66963 audio;
  ToggleVisibilityRunnable(Audio66963 audio) {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    // Each run shows or hides blinkView (INVISIBLE keeps its layout space), then flips
    // the flag for the next run.
    if (this.audio.blinkView != null) {
      if (this.audio.blinkVisible)
        this.audio.blinkView.setVisibility(View.VISIBLE);
      else {
        this.audio.blinkView.setVisibility(View.INVISIBLE);
      }
      this.audio.blinkVisible = (!this.audio.blinkVisible);
    }
  }
}
