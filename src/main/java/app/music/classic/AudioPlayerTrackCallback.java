/*
 * Relays stream metadata for one item to the activity's applyTrackInfo. For error codes -1 and -3
 * it records the URL in lastBad7Html; other codes change nothing.
 */
package app.music.classic;

final class AudioPlayerTrackCallback implements AudioItemEventListener {
	final Audio113917 activity;
	final AudioItem item;

	AudioPlayerTrackCallback(Audio113917 audio, AudioItem audioItem) {
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(StreamMetadata metadata) {
		this.activity.applyTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String url, int error) {
		String msg = "onError: " + error + " for: " + url;
		switch(error) {
		case -3:
		case -1:
			this.activity.lastBad7Html = url;
			break;
		}
	}
}
