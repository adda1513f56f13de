/*
 * Does the same work as MissingAssetRunnable, but for Audio66957. It clears the pending item, the
 * load task and the scroll offset through Audio66957's static helpers instead of its fields, then
 * opens dialog 2 in place of dialog 3.
 */
package app.music.classic;

/** An asset that could not be opened: Audio66957's dialog shows its title and description only. */
final class OpenErrorRunnable implements Runnable {
    final Audio66957 activity;
    final AudioItem item;

    OpenErrorRunnable(Audio66957 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Audio66957.clearPendingItem(activity);
        Audio66957.clearTrackInfoTask(activity);
        activity.trackInfoTitle = item.getTitle();
        // Emptied so nothing from an earlier track stays in the dialog.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        Audio66957.resetTrackInfoScrollY(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
