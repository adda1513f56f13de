/*
 * Relays stream metadata for one item to the activity's postTrackInfo. For error codes -1 and -3
 * it records the URL in lastHtml; other codes change nothing.
 */
package app.music.classic;

final class AudioPlayerAltTrackCallback implements AudioItemEventListener {
	final Audio66821 activity;
	final AudioItem item;

	AudioPlayerAltTrackCallback(Audio66821 audio, AudioItem audioItem) {
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(StreamMetadata metadata) {
		this.activity.postTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String url, int error) {
		String msg = "onError: " + error + " for: " + url;
		switch(error) {
		case -3:
		case -1:
			this.activity.lastHtml = url;
			break;
		}
	}
}
