/*
 * Turns one AudioItem's loaded tags into Audio66847's track-info fields. The item gives title and
 * description, the tags give artist, album and year, the shoutcast field is blanked, and the
 * pending item and task references are cleared before dialog 2 opens.
 */
package app.music.classic;

/**
 * Fills Audio66847's track info fields from a file's tags, then swaps dialog 3 for dialog 2.
 */
final class FileMetadataListener66847 implements MetadataCallback {
    final Audio66847 activity;
    final AudioItem item;

    FileMetadataListener66847(Audio66847 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onMetadataLoaded(TrackMetadata metadata) {
        // removeDialog discards dialog 3 instead of only dismissing it, so its next showing builds
        // it afresh.
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.trackTitle = item.getTitle();
        if (metadata != null) {
            activity.trackArtist = metadata.getArtist();
            activity.trackAlbum = metadata.getAlbum();
            activity.trackYear = metadata.getYear();
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTask = null;
        activity.showDialog(2);
    }
}
