package app.music.classic;

/**
 * Posts track info and shows dialog 2 in place of dialog 3, then requests the cache entry for the
 * item's key.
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
    Audio66964.postTrackInfo(this.audio, this.item, this.callback);
    Audio66964.hideProgress(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
    Audio66964.requestCacheLoad(this.audio, this.item.getKey());
  }
}
