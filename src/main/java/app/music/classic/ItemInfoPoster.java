package app.music.classic;

/** Shows a live stream's info in Audio66931's track-info dialog, in place of the progress dialog. */
final class ItemInfoPoster implements Runnable {
	final Audio66931 activity;
	final AudioItem item;
	final StreamMetadata metadata;

	ItemInfoPoster(Audio66931 audio, AudioItem audioItem, StreamMetadata streamMetadata) {
		this.activity = audio;
		this.item = audioItem;
		this.metadata = streamMetadata;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.applyStreamMetadata(this.item, this.metadata);
		this.activity.scrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
