package app.music.classic;

/**
 * Opens dialog 2 with only the item's title and details; artist, album, year and shoutcast are
 * always blank.
 */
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
		Audio113917.access$5000(this.activity);
		Audio113917.access$5300(this.activity);
		this.activity.trackInfoTitle = this.item.getTitle();
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDetails = this.item.getDetails();
		Audio113917.access$4600(this.activity);
		this.activity.trackInfoShowing = true;
		this.activity.showDialog(2);
	}
}
