package app.music.classic;

/** Shows a live stream's info in Audio66850's track-info dialog, in place of the progress dialog. */
final class MetadataRunnable66850 implements Runnable {
	final Audio66850 activity;
	final AudioItem item;
	final StreamMetadata metadata;

	MetadataRunnable66850(Audio66850 audio, AudioItem audioItem, StreamMetadata streamMetadata) {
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
