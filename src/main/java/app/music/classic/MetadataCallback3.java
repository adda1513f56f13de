package app.music.classic;

/** Passes a live stream's status page for one item on to Audio66954. */
final class MetadataCallback3 implements AudioItemEventListener {
	final Audio66954 activity;
	final AudioItem item;

	MetadataCallback3(Audio66954 audio, AudioItem audioItem) {
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(StreamMetadata metadata) {
		this.activity.publishMetadata(this.item, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 record the failing url; other codes are ignored.
		if (code == -3 || code == -1) {
			this.activity.lastMetadataHtml = url;
		}
	}
}
