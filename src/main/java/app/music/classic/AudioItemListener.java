/*
 * Forwards metadata events for one item to the Audio66963 screen. For error codes -3 and -1 it
 * records the failing path in failedItemPath; all other codes leave the screen untouched.
 */
package app.music.classic;

final class AudioItemListener implements AudioItemEventListener {

  final Audio66963 audio;
  final AudioItem item;

  AudioItemListener(Audio66963 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(StreamMetadata info)
  {
    Audio66963.onTrackInfoReceived(this.audio, item, info);
  }

  @Override
  public final void onError(String path, int error)
  {
    String log = "onError: " + error + " for: " + path;
    switch (error) {
      case -3:
      case -1:
        this.audio.failedItemPath = path;
        break;
      default:
        break;
    }
  }
}
