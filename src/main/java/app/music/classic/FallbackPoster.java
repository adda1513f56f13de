/*
 * When run, removes dialog 3 and clears pendingItem and metadataTask on Audio66931. It sets the
 * track title and description from the item and blanks the other four fields so earlier values do
 * not show. It then zeroes scrollY and shows dialog 2.
 */
package app.music.classic;

/** An asset that could not be opened: Audio66931's dialog shows its title and description only. */
final class FallbackPoster implements Runnable {
	final Audio66931 activity;
	final AudioItem item;

	FallbackPoster(Audio66931 audio, AudioItem audioItem) {
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.pendingItem = null;
		this.activity.metadataTask = null;
		this.activity.trackTitle = this.item.getTitle();
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackYear = "";
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.item.getDescription();
		this.activity.scrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
