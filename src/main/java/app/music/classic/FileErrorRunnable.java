/*
 * Runnable that replaces Audio66841's dialog 3 with dialog 2, whose track info holds only the
 * item's title and description, with artist, album, year and stream fields set blank.
 */
package app.music.classic;

/**
 * An asset that could not be opened: Audio66841's dialog 2 shows only the item's title and
 * description.
 */
final class FileErrorRunnable implements Runnable {
	final Audio66841 activity;
	final AudioItem item;

	FileErrorRunnable(Audio66841 audio, AudioItem audioItem) {
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Clearing pendingItem and infoTask before dialog 2 opens leaves no lookup recorded as
		// pending.
		this.activity.pendingItem = null;
		this.activity.infoTask = null;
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
