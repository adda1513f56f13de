package app.music.classic;

/**
 * Fills the track info, resets its scroll offset, and swaps dialog 3 for dialog 2. The closing
 * "is this URI new" test has no effect.
 */
final class PlaybackStartRunnable implements Runnable {
  final Audio66963 audio;
  final AudioItem item;
  final StreamMetadata callback;
  PlaybackStartRunnable(Audio66963 audio, AudioItem item, StreamMetadata callback) {
    this.audio = audio;
    this.item = item;
    this.callback = callback;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio66963.postTrackInfo(this.audio, this.item, this.callback);
    Audio66963.hideProgress(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
    Audio66963.requestCacheLoad(this.audio, this.item.getUri());
  }
}
