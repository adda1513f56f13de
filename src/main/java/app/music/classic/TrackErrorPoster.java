package app.music.classic;

/**
 * Opens Audio66828's track info dialog with only the item's title and description when its asset
 * file cannot be opened.
 */
final class TrackErrorPoster implements Runnable {
	final Audio66828 activity;
	final AudioItem item;

	TrackErrorPoster(Audio66828 audio, AudioItem audioItem) {
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.pendingTrackItem = null;
		this.activity.metadataTask = null;
		this.activity.trackInfoTitle = this.item.getTitle();
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.getDescription();
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
