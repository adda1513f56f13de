package app.music.classic;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/** Builds a screen's playlist from its four resource arrays, on the calling thread. */
public class PlaylistBuilder {
    private final Context context;
    private String id;
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private ExpandMode expandMode;
    private ShuffleMode shuffleMode;
    private RepeatMode repeatMode;
    private String ownerClassName;

    public PlaylistBuilder(Context context) {
        this.context = context;
    }

    /** The id is also the asset folder of the local files. */
    public PlaylistBuilder setId(String id) {
        this.id = id;
        return this;
    }

    /** Appends one item per row of the four parallel arrays. */
    public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
            int descriptionsResId, int typesResId) {
        Resources resources = context.getResources();
        items.addAll(PlaylistExpander.createItems(resources.getStringArray(filesResId),
                resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId),
                resources.getStringArray(typesResId)));
        return this;
    }

    public PlaylistBuilder setExpandMode(ExpandMode mode) {
        expandMode = mode;
        return this;
    }

    public PlaylistBuilder setShuffleMode(ShuffleMode mode) {
        shuffleMode = mode;
        return this;
    }

    public PlaylistBuilder setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
        return this;
    }

    public PlaylistBuilder setOwnerClassName(String className) {
        ownerClassName = className;
        return this;
    }

    /** Never null; the name is the id and no item is current. */
    public Playlist build() {
        return new Playlist(id, id, items, expandMode, shuffleMode, repeatMode, ownerClassName);
    }
}
