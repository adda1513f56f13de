package app.music.classic;

/** Shows a live stream's info in Audio66934's track-info dialog, in place of the progress dialog. */
final class TrackInfoReadyRunnable implements Runnable {
	final Audio66934 activity;
	final AudioItem item;
	final StreamMetadata metadata;

	TrackInfoReadyRunnable(Audio66934 audio, AudioItem audioItem, StreamMetadata streamMetadata) {
		this.activity = audio;
		this.item = audioItem;
		this.metadata = streamMetadata;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.applyTrackInfo(this.item, this.metadata);
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
