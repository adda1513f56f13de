package app.music.classic;

/**
 * Shows Audio66964's track info dialog with only the row's title and description, for an asset
 * that could not be opened.
 */
final class TrackInfoErrorPoster implements Runnable {
    final Audio66964 activity;
    final AudioItem item;

    TrackInfoErrorPoster(Audio66964 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.loadTask = null;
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
