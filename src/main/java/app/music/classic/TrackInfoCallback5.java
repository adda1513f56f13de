/*
 * Receives the tags read for one AudioItem and fills Audio66964's track-info fields from them and
 * from the item itself.
 */
package app.music.classic;

/**
 * Fills Audio66964's track info fields from a file's tags, then swaps dialog 3 for dialog 2.
 */
final class TrackInfoCallback5 implements MetadataCallback {
    final Audio66964 activity;
    final AudioItem item;

    TrackInfoCallback5(Audio66964 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onMetadataLoaded(TrackMetadata metadata) {
        activity.removeDialog(3);
        // The pending item and, below, loadTask are both cleared because this load has finished.
        activity.pendingItem = null;
        activity.trackInfoTitle = item.getTitle();
        // Without tags, the title and description still come from the item and the three tag
        // fields go empty.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.getArtist();
            activity.trackInfoAlbum = metadata.getAlbum();
            activity.trackInfoYear = metadata.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        // The scroll offset starts at 0 for each track shown.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.loadTask = null;
        activity.showDialog(2);
    }
}
