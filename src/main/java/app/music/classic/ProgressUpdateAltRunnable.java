/*
 * Self-rescheduling tick for the Audio66964 position display. Each run copies the service's
 * position to the seek bar and time label. While the service is playing it posts positionUpdater
 * again one second later, so the loop ends once playback stops.
 */
package app.music.classic;

final class ProgressUpdateAltRunnable implements Runnable {
  final Audio66964 audio;
  ProgressUpdateAltRunnable(Audio66964 audio) {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    // With no seek bar nothing is updated and the update loop is not rescheduled.
    if ((this.audio.audioService == null) || (this.audio.seekBar == null)) {
    }
    else
    {
      int position = this.audio.audioService.getCurrentPosition();
      // A position of -1 still goes to the seek bar unchanged, but the label shows 0:00 instead of
      // a formatted -1.
      if (position != -1) {
        this.audio.seekBar.setProgress(position);
        this.audio.setCurrentTime(Audio66964.formatTime(position));
      }
      else {
        this.audio.seekBar.setProgress(position);
        this.audio.setCurrentTime("0:00");
      }

      if (this.audio.audioService.isPlaying()) {
        this.audio.seekBar.postDelayed(this.audio.positionUpdater, 1000L);
      }
    }
  }
}
