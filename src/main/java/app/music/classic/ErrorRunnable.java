/*
 * When run, discards dialog 3 so it is rebuilt later, and clears pendingItem and pendingTask. It
 * loads Audio66847's track fields from the item, with blank strings replacing any artist, album,
 * year or shoutcast left from an earlier track. It then scrolls to the top and opens dialog 2.
 */
package app.music.classic;

/** An asset that could not be opened: Audio66847's dialog shows its title and description only. */
final class ErrorRunnable implements Runnable {
    final Audio66847 activity;
    final AudioItem item;

    ErrorRunnable(Audio66847 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.pendingTask = null;
        activity.trackTitle = item.getTitle();
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
