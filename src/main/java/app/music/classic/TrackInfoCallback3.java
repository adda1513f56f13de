/*
 * Receives the tags read for one AudioItem and writes them, together with the item's own title and
 * description, into fields that Audio66931 keeps for its dialogs.
 */
package app.music.classic;

/** Fills Audio66931's track info fields from a file's tags, then swaps dialog 3 for dialog 2. */
final class TrackInfoCallback3 implements MetadataCallback {
	final Audio66931 activity;
	final AudioItem item;

	TrackInfoCallback3(Audio66931 audio, AudioItem audioItem) {
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		// Dialog 3 is removed rather than just dismissed, so Android builds it afresh the next
		// time it is shown.
		this.activity.removeDialog(3);
		this.activity.pendingItem = null;
		this.activity.trackTitle = this.item.getTitle();
		// With null metadata, artist, album and year become empty strings.
		if (metadata != null) {
			this.activity.trackArtist = metadata.getArtist();
			this.activity.trackAlbum = metadata.getAlbum();
			this.activity.trackYear = metadata.getYear();
		} else {
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackYear = "";
		}
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.item.getDescription();
		this.activity.scrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.metadataTask = null;
		this.activity.showDialog(2);
	}
}
