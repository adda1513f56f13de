/*
 * Runnable that, for one item and its stream metadata, replaces the pending dialog on the
 * Audio66964 screen with the track-info dialog.
 */
package app.music.classic;

/**
 * Fills the track info and shows dialog 2 in place of dialog 3.
 */
final class PlaybackStartAltRunnable implements Runnable {
  final Audio66964 audio;
  final AudioItem item;
  final StreamMetadata callback;

  PlaybackStartAltRunnable(Audio66964 audio, AudioItem item, StreamMetadata callback)
  {
    this.audio = audio;
    this.item = item;
    this.callback = callback;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.setTrackInfo(this.item, this.callback);
    // trackInfoScrollY is reset to 0, so an offset left over from earlier track info is not
    // reused.
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
