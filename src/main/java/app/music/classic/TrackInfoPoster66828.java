package app.music.classic;

/** Shows Audio66828's track info dialog for a stream's status page, on the UI thread. */
final class TrackInfoPoster66828 implements Runnable {
	final Audio66828 activity;
	final AudioItem item;
	final StreamMetadata metadata;

	TrackInfoPoster66828(Audio66828 audio, AudioItem audioItem, StreamMetadata streamMetadata) {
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
