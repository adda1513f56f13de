package app.music.classic;

/**
 * Fills the track-info fields with only the item's title and description and empties the rest
 * before showing dialog 2.
 */
final class ShowTrackInfoRunnable implements Runnable {
  final Audio66963 audio;
  final AudioItem item;
  ShowTrackInfoRunnable(Audio66963 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio66963.clearTrackInfo(this.audio);
    Audio66963.resetTrackInfoTask(this.audio);
    this.audio.trackInfoTitle = this.item.getTitle();
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoPath = this.item.getDescription();
    Audio66963.hideProgress(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
