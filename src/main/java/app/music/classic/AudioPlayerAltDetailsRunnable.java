package app.music.classic;

/**
 * Removes dialog 3, fills details from the stream metadata, shows dialog 2, and passes the item
 * path to access$4100 last.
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
		Audio66821.access$3200(this.activity, this.item, this.metadata);
		Audio66821.access$4600(this.activity);
		this.activity.trackInfoShowing = true;
		this.activity.showDialog(2);
		Audio66821.access$4100(this.activity, this.item.getPath());
	}
}
