/*
 * Record of a title, artist, album, path and item list, tied to the TrackList that owns it; every
 * string starts empty and the list starts with no items.
 */
package app.music.classic;

import java.util.ArrayList;
import java.util.List;

final class TrackEntry {
	String title;
	String artist;
	String album;
	List items;
	String path;
	final TrackList owner;

	private TrackEntry(final TrackList trackList) {
		owner = trackList;
		this.title = "";
		this.artist = "";
		this.album = "";
		this.path = "";
		this.items = new ArrayList();
	}

	/**
	 * Package-visible constructor that delegates to the private one, which sets the same defaults.
	 */
	TrackEntry(final TrackList trackList, byte b) {
		this(trackList);
	}
}
