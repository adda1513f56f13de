package app.music.classic;

/** Shows a live stream's info in Audio66954's track-info dialog, in place of the progress dialog. */
final class MetadataRunnable66954 implements Runnable {
	final Audio66954 activity;
	final AudioItem item;
	final StreamMetadata metadata;

	MetadataRunnable66954(Audio66954 audio, AudioItem audioItem, StreamMetadata streamMetadata) {
		this.activity = audio;
		this.item = audioItem;
		this.metadata = streamMetadata;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio66954.setStreamTrackInfo(this.activity, this.item, this.metadata);
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
