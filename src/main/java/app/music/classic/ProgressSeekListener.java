/*
 * Seek-bar listener for the Audio66963 screen. It ignores changes not made by touch and changes
 * made while no playback service is set. The service seeks only while the playlist plays, yet the
 * time label always shows the touched position.
 */
package app.music.classic;

import android.widget.SeekBar;

final class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
  final Audio66963 audio;
  ProgressSeekListener(Audio66963 audio) {
    this.audio = audio;
  }

  @Override
  public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch)
  {
    if ((fromTouch) && (this.audio.audioService != null)) {
      if (this.audio.isPlayingPlaylist()) {
        this.audio.audioService.seekTo(progress);
      }
      this.audio.setCurrentTime(Audio66963.formatTime(progress));
    }
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekbar)
  {
  }

  @Override
  public final void onStopTrackingTouch(SeekBar seekbar)
  {
  }
}
