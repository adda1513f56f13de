package app.music.classic;

/** Passes a live stream's status page for one item on to Audio66841. */
final class MetadataCallback66841 implements AudioItemEventListener {
	final Audio66841 activity;
	final AudioItem item;

	MetadataCallback66841(Audio66841 audio, AudioItem audioItem) {
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(StreamMetadata metadata) {
		this.activity.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 record the failing url; other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			this.activity.lastBad7Html = url;
			break;
		}
	}
}
