package app.music.classic;

final class ToggleVisibilityRunnable implements Runnable {
  final Audio66963 audio;
  ToggleVisibilityRunnable(Audio66963 audio) {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    // Each run shows or hides blinkView (0 VISIBLE, 4 INVISIBLE, layout space kept), then flips
    // the flag for the next run.
    if (this.audio.blinkView != null) {
      if (this.audio.blinkVisible)
        this.audio.blinkView.setVisibility(0);
      else {
        this.audio.blinkView.setVisibility(4);
      }
      this.audio.blinkVisible = (!this.audio.blinkVisible);
    }
  }
}
