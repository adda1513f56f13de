/*
 * Runnable that swaps Audio66978's dialog 3 for dialog 2, clearing the pending item and load task
 * and filling only title and description, with artist, album, year and stream fields blank.
 */
package app.music.classic;

/** An asset that could not be opened: Audio66978's dialog shows its title and description only. */
final class IoErrorRunnable2 implements Runnable {
    final Audio66978 activity;
    final AudioItem item;

    IoErrorRunnable2(Audio66978 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.pendingItem = null;
        // MetadataCallback5 clears this on success too, so neither outcome leaves the load task
        // recorded.
        this.activity.metadataLoadTask = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
