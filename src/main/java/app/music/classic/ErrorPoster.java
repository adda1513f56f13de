/*
 * When run, removes dialog 3 so it is rebuilt the next time it is shown, and clears pendingItem
 * and metadataTask. It then fills Audio66890's track-info fields from the item, blanking artist,
 * album, year and shoutcast so values from an earlier track do not remain. Finally it resets the
 * scroll to the top and shows dialog 2.
 */
package app.music.classic;

/** An asset that could not be opened: Audio66890's dialog shows its title and description only. */
final class ErrorPoster implements Runnable {
    final Audio66890 activity;
    final AudioItem item;

    ErrorPoster(Audio66890 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.metadataTask = null;
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
