package app.music.classic;

/** Passes a stream's status page for one item on to Audio66934. */
final class StreamInfoCallback implements AudioItemEventListener {
	final Audio66934 activity;
	final AudioItem item;

	StreamInfoCallback(Audio66934 audio, AudioItem audioItem) {
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(StreamMetadata metadata) {
		this.activity.startTrackInfoLoad(this.item, metadata);
	}

	@Override
	public final void onError(String url, int error) {
		// Only error codes -3 and -1 record the failing url.
		if (error == -3 || error == -1) {
			this.activity.lastBad7Html = url;
		}
	}
}
