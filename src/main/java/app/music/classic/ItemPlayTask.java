/*
 * Replaces dialog 3 with dialog 2 on Audio113917 after applying an item's stream metadata. The
 * scroll value and showingTrackInfo are set first, so the create and prepare steps of showDialog
 * see them.
 */
package app.music.classic;

final class ItemPlayTask implements Runnable {
    final Audio113917 host;
    final AudioItem item;
    final StreamMetadata callback;

    ItemPlayTask(Audio113917 activity, AudioItem audioItem, StreamMetadata streamCallback) {
        this.host = activity;
        this.item = audioItem;
        this.callback = streamCallback;
    }

    @Override
    public final void run() {
        host.removeDialog(3);
        host.applyStreamMetadata(item, callback);
        host.trackInfoScrollY = 0;
        host.showingTrackInfo = true;
        host.showDialog(2);
    }
}
