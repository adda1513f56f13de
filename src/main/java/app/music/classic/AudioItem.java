/*
 * An immutable value for one playlist track that is compared by all seven of its fields and passed
 * between components as a Parcelable. Its AudioSource type decides the derived flags: whether the
 * uri can be shared, whether it names an asset, and whether it can be downloaded. writeToParcel
 * and CREATOR.createFromParcel must read and write the same fields in the same order, or the
 * fields of an unparcelled item shift.
 */
package app.music.classic;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. The uri is a file name in the playlist's asset folder for assets,
 * otherwise a URL. Artist, album and year are "" when unknown.
 */
public class AudioItem implements Parcelable {
    /**
     * Built through the four-argument constructor, so its artist, album and year are blank as
     * well.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", AudioSource.ASSET);

    private final String uri;
    private final String title;
    private final String description;
    private final AudioSource type;
    private final String artist;
    private final String album;
    private final String year;

    public AudioItem(String uri, String title, String description, AudioSource type) {
        // The three tag fields are left as "", the marker for unknown values that the now-playing
        // text later skips.
        this(uri, title, description, type, "", "", "");
    }

    AudioItem(String uri, String title, String description, AudioSource type, String artist,
            String album, String year) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** Shared placeholder that equals no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // The identity check covers two nulls. A null a with a non-null b gives false. Otherwise
        // the values are compared, so an item rebuilt from a parcel matches the original.
        return (a == b) || ((a != null) && a.equals(b));
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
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

    public AudioSource getType() {
        return type;
    }

    /** A network uri is shared with the track; an asset path means nothing to the recipient. */
    public boolean hasShareableUri() {
        return type.isRemote();
    }

    public boolean isAsset() {
        return type.isLocal();
    }

    /** A remote file, not a live stream, can be downloaded to the cache. */
    public boolean isDownloadable() {
        return type.isRemote() && !type.isLiveStream();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Objects.equals tolerates null strings, such as one read back from a parcel. The type is
        // compared with == because enum constants are singletons.
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && (type == other.type)
                && Objects.equals(artist, other.artist) && Objects.equals(album, other.album)
                && Objects.equals(year, other.year);
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields that equals uses, so equal items hash alike.
        return Objects.hash(uri, title, description, type, artist, album, year);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The enum goes in by name so that valueOf can restore it. This requires a non-null type.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the seven readString calls consume
            // the parcel in the order writeToParcel wrote it: uri, title, description, type name,
            // artist, album, year.
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    AudioSource.valueOf(in.readString()), in.readString(), in.readString(),
                    in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
