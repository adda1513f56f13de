package app.music.classic;

/**
 * Fills the track-info fields from fetched metadata, then swaps dialog 3 for dialog 2.
 */
final class AudioPlayerAltDetailsCallback implements MetadataCallback6 {
	final Audio66821 activity;
	final AudioItem item;

	AudioPlayerAltDetailsCallback(Audio66821 audio, AudioItem audioItem) {
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public final void onDetails(TrackMetadata metadata) {
		this.activity.removeDialog(3);
		Audio66821.access$5000(this.activity);
		this.activity.trackInfoTitle = this.item.getTitle();
		// Null metadata still opens the dialog, with artist, album and year left blank.
		if (metadata != null) {
			this.activity.trackInfoArtist = metadata.getArtist();
			this.activity.trackInfoAlbum = metadata.getAlbum();
			this.activity.trackInfoYear = metadata.getYear();
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// The shoutcast field is always cleared here.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDetails = this.item.getDetails();
		Audio66821.access$4600(this.activity);
		this.activity.trackInfoShowing = true;
		Audio66821.access$5300(this.activity);
		this.activity.showDialog(2);
	}
}
