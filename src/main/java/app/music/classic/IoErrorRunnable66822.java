/*
 * Runnable that swaps Audio66822's dialog 3 for dialog 2 showing only the item's title and
 * description, with the tag and stream fields blank.
 */
package app.music.classic;

/** An asset that could not be opened: Audio66822's dialog shows its title and description only. */
final class IoErrorRunnable66822 implements Runnable
{
    final Audio66822 activity;
    final AudioItem item;

    IoErrorRunnable66822(Audio66822 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run()
    {
        activity.removeDialog(3);
        // Audio66822's static helpers clear the pending item and metadata task and reset the
        // scroll offset, steps other screens do by writing fields directly.
        Audio66822.clearTrackInfoItem(activity);
        Audio66822.clearMetadataTask(activity);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        Audio66822.resetTrackInfoScrollY(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
