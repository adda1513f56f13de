package app.music.classic;

final class ToggleVisibilityAltRunnable implements Runnable {
  final Audio66964 audio;
  ToggleVisibilityAltRunnable(Audio66964 audio) {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    // Each run shows or hides currentTimeView (0 VISIBLE, 4 INVISIBLE) and flips blinkVisible
    // for the next run.
    if (this.audio.currentTimeView != null) {
      if (this.audio.blinkVisible)
        this.audio.currentTimeView.setVisibility(0);
      else {
        this.audio.currentTimeView.setVisibility(4);
      }
      this.audio.blinkVisible = (!this.audio.blinkVisible);
    }
  }
}
