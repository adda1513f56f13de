package app.music.classic;

/** Passes a stream's status page for one item on to Audio66828. */
final class UrlMetadataCallback66828 implements AudioItemEventListener {
	final Audio66828 activity;
	final AudioItem item;

	UrlMetadataCallback66828(Audio66828 audio, AudioItem audioItem) {
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(StreamMetadata metadata) {
		this.activity.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String url, int error) {
		// Only error codes -3 and -1 record the failing url.
		switch (error) {
		case -3:
		case -1:
			this.activity.lastHtml = url;
			break;
		}
	}
}
