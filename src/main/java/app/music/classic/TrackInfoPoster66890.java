package app.music.classic;

/** Shows a live stream's info in Audio66890's track-info dialog, in place of the progress dialog. */
final class TrackInfoPoster66890 implements Runnable {
    final Audio66890 activity;
    final AudioItem item;
    final StreamMetadata metadata;

    TrackInfoPoster66890(Audio66890 activity, AudioItem item, StreamMetadata metadata) {
        this.activity = activity;
        this.item = item;
        this.metadata = metadata;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.setTrackInfo(item, metadata);
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
