/*
 * Seek-bar listener for the Audio66964 screen. Only touch-driven changes act, and only while a
 * playback service is set. The service seeks only when the playlist is playing, but the time label
 * follows the thumb either way. The touch start and stop callbacks do nothing.
 */
package app.music.classic;

import android.widget.SeekBar;

final class ProgressSeekAltListener implements SeekBar.OnSeekBarChangeListener {
  final Audio66964 audio;
  ProgressSeekAltListener(Audio66964 audio) {
    this.audio = audio;
  }

  @Override
  public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch)
  {
    if (fromTouch) {
      if (this.audio.audioService != null) {
        if (this.audio.isPlayingPlaylist()) {
          this.audio.audioService.seekTo(progress);
        }
        this.audio.setCurrentTime(Audio66964.formatTime(progress));
      }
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
