package app.music.classic;

/** Removes dialog 3, fills Audio66841's track info from the stream metadata and shows dialog 2. */
final class ItemInfoRunnable implements Runnable {
	final Audio66841 activity;
	final AudioItem item;
	final StreamMetadata metadata;

	ItemInfoRunnable(Audio66841 audio, AudioItem audioItem, StreamMetadata streamMetadata) {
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
