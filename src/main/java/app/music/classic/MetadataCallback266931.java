package app.music.classic;

/** Passes a stream's status page for one item on to Audio66931. */
final class MetadataCallback266931 implements AudioItemEventListener {
	final Audio66931 activity;
	final AudioItem item;

	MetadataCallback266931(Audio66931 audio, AudioItem audioItem) {
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(StreamMetadata metadata) {
		this.activity.postTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String url, int error) {
		// Only error codes -3 and -1 record the failing url.
		if (error == -3 || error == -1) {
			this.activity.lastBadHtml = url;
		}
	}
}
