package app.music.classic;

/** Passes a stream's status page for one item on to Audio66846. */
final class UrlMetadataCallback66846 implements AudioItemEventListener {
	final Audio66846 activity;
	final AudioItem item;

	UrlMetadataCallback66846(Audio66846 audio, AudioItem audioItem) {
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(StreamMetadata metadata) {
		this.activity.postMetadata(this.item, metadata);
	}

	@Override
	public final void onError(String url, int error) {
		// Only error codes -3 and -1 record the failing url.
		if (error == -3 || error == -1) {
			this.activity.lastHtml = url;
		}
	}
}
