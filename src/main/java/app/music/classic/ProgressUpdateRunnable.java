/*
 * Self-rescheduling tick for the Audio66963 position display. Each run shows the service's
 * position on the seek bar and time label, then reposts progressUpdater after 1000 ms while the
 * service plays.
 */
package app.music.classic;

final class ProgressUpdateRunnable implements Runnable {
  final Audio66963 audio;
  ProgressUpdateRunnable(Audio66963 audio) {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    // With a service but no seek bar, only updateStatus runs and no tick is reposted.
    if ((this.audio.audioService == null) || (this.audio.seekBar == null)) {
      if (this.audio.audioService != null)
        Audio66963.updateStatus();
    }
    else
    {
      int position = this.audio.audioService.getCurrentPosition();
      if (position != -1) {
        this.audio.seekBar.setProgress(position);
        this.audio.setCurrentTime(Audio66963.formatTime(position));
      } else {
        this.audio.seekBar.setProgress(position);
        this.audio.setCurrentTime("0:00");
      }

      if (this.audio.audioService.isPlaying())
        this.audio.seekBar.postDelayed(this.audio.progressUpdater, 1000L);
    }
  }
}
