/*
 * Carries an item and its stream metadata to a later run, where the activity's setTrackInfo fills
 * the shared track-info fields.
 */
package app.music.classic;

/**
 * Removes dialog 3, fills details from the stream metadata and shows dialog 2.
 */
final class AudioPlayerAltDetailsRunnable implements Runnable {
	final Audio66821 activity;
	final AudioItem item;
	final StreamMetadata metadata;

	AudioPlayerAltDetailsRunnable(Audio66821 audio, AudioItem audioItem, StreamMetadata streamMetadata) {
		this.activity = audio;
		this.item = audioItem;
		this.metadata = streamMetadata;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.setTrackInfo(this.item, this.metadata);
		// Resets the saved scroll offset so the details open at the top; unlike the other detail
		// paths, pendingItem and infoTask are not touched here.
		this.activity.trackInfoScrollY = 0;
		this.activity.trackInfoShowing = true;
		this.activity.showDialog(2);
	}
}
