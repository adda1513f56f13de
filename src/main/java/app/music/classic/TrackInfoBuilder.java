/*
 * Collects six tag strings through chained setters; every field starts as "" and each setter maps
 * null to "", so an unset tag and a missing one look the same in the result.
 */
package app.music.classic;

/** Builds a TrackMetadata; a null value (a missing tag) is stored as "". */
public final class TrackInfoBuilder {
    private String title = "";
    private String artist = "";
    private String album = "";
    private String year = "";
    private String duration = "";
    private String genre = "";

    private static String orEmpty(String s) {
        return (s != null) ? s : "";
    }

    public TrackInfoBuilder setTitle(String title) {
        this.title = orEmpty(title);
        return this;
    }

    public TrackInfoBuilder setArtist(String artist) {
        this.artist = orEmpty(artist);
        return this;
    }

    public TrackInfoBuilder setAlbum(String album) {
        this.album = orEmpty(album);
        return this;
    }

    public TrackInfoBuilder setYear(String year) {
        this.year = orEmpty(year);
        return this;
    }

    public TrackInfoBuilder setDuration(String duration) {
        this.duration = orEmpty(duration);
        return this;
    }

    public TrackInfoBuilder setGenre(String genre) {
        this.genre = orEmpty(genre);
        return this;
    }

    public TrackMetadata build() {
        // Arguments follow TrackMetadata's constructor order; each build makes a new object from
        // the current values, so one builder can produce several.
        return new TrackMetadata(title, artist, album, year, duration, genre);
    }
}
