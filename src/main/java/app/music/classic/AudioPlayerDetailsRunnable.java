/*
 * Shows the details dialog for an item that has no metadata. It drops dialog 3, clears the pending
 * item and the running task, and sets only the title and description; artist, album, year and
 * shoutcast stay blank.
 */
package app.music.classic;

final class AudioPlayerDetailsRunnable implements Runnable {
	final Audio113917 activity;
	final AudioItem item;

	AudioPlayerDetailsRunnable(Audio113917 audio, AudioItem audioItem) {
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.pendingItem = null;
		this.activity.infoTaskRunning = null;
		this.activity.trackInfoTitle = this.item.getTitle();
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.getDescription();
		// An offset of 0 makes the scroll runnable open the dialog at the top.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
