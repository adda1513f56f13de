/*
 * Receives the loaded metadata for one item, fills the activity's track-info fields from the item
 * and the metadata, removes dialog 3 and shows dialog 2.
 */
package app.music.classic;

final class AudioPlayerDetailsCallback implements MetadataCallback {
	final Audio113917 activity;
	final AudioItem item;

	AudioPlayerDetailsCallback(Audio113917 audio, AudioItem audioItem) {
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		this.activity.removeDialog(3);
		this.activity.pendingItem = null;
		this.activity.trackInfoTitle = this.item.getTitle();
		// A null result still shows the dialog, with artist, album and year blank.
		if (metadata != null) {
			this.activity.trackInfoArtist = metadata.getArtist();
			this.activity.trackInfoAlbum = metadata.getAlbum();
			this.activity.trackInfoYear = metadata.getYear();
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.getDescription();
		// A scroll offset of 0 makes the scroll runnable open the details at the top.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.infoTaskRunning = null;
		this.activity.showDialog(2);
	}
}
