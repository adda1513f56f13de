/*
 * Metadata callback that fills the Audio66963 track-info fields for one item and then shows dialog
 * 2. Title and path come from the item. Artist, album and year come from the metadata, or are
 * empty strings when the metadata is null. The shoutcast field is always emptied.
 */
package app.music.classic;

final class TrackInfoCallbackImpl implements MetadataCallback {
  final Audio66963 audio;
  final AudioItem item;
  TrackInfoCallbackImpl(Audio66963 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this.audio.removeDialog(3);
    Audio66963.clearTrackInfo(this.audio);
    this.audio.trackInfoTitle = this.item.getTitle();

    if (metadata != null) {
      this.audio.trackInfoArtist = metadata.getArtist();
      this.audio.trackInfoAlbum = metadata.getAlbum();
      this.audio.trackInfoYear = metadata.getYear();
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }

    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoPath = this.item.getDescription();
    Audio66963.hideProgress(this.audio);
    this.audio.showingTrackInfo = true;
    Audio66963.resetTrackInfoTask(this.audio);
    this.audio.showDialog(2);
  }
}
