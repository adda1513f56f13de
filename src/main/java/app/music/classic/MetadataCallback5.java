/*
 * Runs when MetadataLoader hands over the tags read for the item picked on Audio66978. It clears
 * the pending item and the task reference, so the screen no longer counts a load as running, and
 * fills each track-info field before it opens dialog 2.
 */
package app.music.classic;

/** Fills Audio66978's track info fields from a file's tags, then swaps dialog 3 for dialog 2. */
final class MetadataCallback5 implements MetadataCallback {
    final Audio66978 activity;
    final AudioItem item;

    MetadataCallback5(Audio66978 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        this.activity.pendingItem = null;
        // Title and description always come from the item itself, not from the tags.
        this.activity.trackInfoTitle = this.item.getTitle();
        // With no tags read, artist, album and year become empty strings rather than null.
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.getArtist();
            this.activity.trackInfoAlbum = metadata.getAlbum();
            this.activity.trackInfoYear = metadata.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // A local file has no stream status page, so this field is always blank here.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.metadataLoadTask = null;
        this.activity.showDialog(2);
    }
}
