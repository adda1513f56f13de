/*
 * Turns one AudioItem's loaded tags into Audio66957's track-info fields. It clears the pending
 * item, scroll offset and task through static Audio66957 helpers rather than writing those fields
 * directly, and sets the item's title and description alongside the tag values.
 */
package app.music.classic;

/**
 * Fills Audio66957's track info fields from a file's tags, then swaps dialog 3 for dialog 2.
 */
final class FileMetadataListener66957 implements MetadataCallback {
    final Audio66957 activity;
    final AudioItem item;

    FileMetadataListener66957(Audio66957 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onMetadataLoaded(TrackMetadata metadata) {
        activity.removeDialog(3);
        Audio66957.clearPendingItem(activity);
        activity.trackInfoTitle = item.getTitle();
        // With null tags, artist, album and year become empty strings rather than keeping stale
        // values.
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
        Audio66957.resetTrackInfoScrollY(activity);
        activity.showingTrackInfo = true;
        Audio66957.clearTrackInfoTask(activity);
        // showDialog(2) runs last, after every track-info field and the showing flag are set.
        activity.showDialog(2);
    }
}
