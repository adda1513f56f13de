/*
 * Six strings fixed at construction, of which only artist, album and year have getters here.
 * empty() hands out one shared instance with all six set to "".
 */
package app.music.classic;

/** Tags of a local file, read by MetadataLoader. Every field is "" when unknown. */
public final class TrackMetadata {
    /**
     * A single instance is enough because no field can change after construction.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("", "", "", "", "", "");

    private final String title;
    private final String artist;
    private final String album;
    private final String year;
    private final String duration;
    private final String genre;

    TrackMetadata(String title, String artist, String album, String year, String duration,
            String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.duration = duration;
        this.genre = genre;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
