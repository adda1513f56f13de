package app.music.classic;

/** Shows a live stream's info in Audio66978's track-info dialog, in place of the progress dialog. */
final class PostMetadataRunnable implements Runnable {
    final Audio66978 activity;
    final AudioItem item;
    final StreamMetadata metadata;

    PostMetadataRunnable(Audio66978 audio, AudioItem audioItem, StreamMetadata streamMetadata) {
        this.activity = audio;
        this.item = audioItem;
        this.metadata = streamMetadata;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.setTrackInfo(this.item, this.metadata);
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
