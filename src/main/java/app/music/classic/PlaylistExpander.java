/*
 * Collects mode settings and four parallel arrays, then builds a Playlist in one pass, turning
 * each row into an AudioItem. state is volatile, so a cancel() from another thread is seen by the
 * loop, which checks it before each row and once more before the result is made. createItems is
 * the unchecked form that PlaylistBuilder uses on the calling thread.
 */
package app.music.classic;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a playlist from the rows of its four arrays on a PlaylistManager's worker thread.
 * cancel() may be called from the main thread; build() then stops and returns null.
 */
public class PlaylistExpander {
    private final String id;
    private final String name;
    private ExpandMode expandMode;
    private ShuffleMode shuffleMode;
    private RepeatMode repeatMode;
    private String ownerClassName;
    /**
     * Empty until addTracks is called, so a build without tracks yields an empty playlist.
     */
    private String[] files = new String[0];
    private String[] titles = new String[0];
    private String[] descriptions = new String[0];
    private String[] types = new String[0];
    private volatile TaskState state = TaskState.PENDING;

    public PlaylistExpander(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public PlaylistExpander setExpandMode(ExpandMode mode) {
        expandMode = mode;
        return this;
    }

    public PlaylistExpander setShuffleMode(ShuffleMode mode) {
        shuffleMode = mode;
        return this;
    }

    public PlaylistExpander setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
        return this;
    }

    public PlaylistExpander setOwnerClassName(String className) {
        ownerClassName = className;
        return this;
    }

    /**
     * Stores the caller's arrays without copying them. files sets the row count, and titles and
     * descriptions may be shorter. types must be at least as long as files, or build fails.
     */
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
            String[] types) {
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.types = types;
        return this;
    }

    /** Null when cancelled or failed. */
    public Playlist build() {
        // A cancel made before the start wins: the state then stays CANCELLED instead of becoming
        // RUNNING.
        if (state == TaskState.CANCELLED) {
            return null;
        }
        state = TaskState.RUNNING;
        List<AudioItem> items = new ArrayList<AudioItem>();
        try {
            for (int i = 0; i < files.length; i++) {
                if (state == TaskState.CANCELLED) {
                    return null;
                }
                items.add(createItem(files, titles, descriptions, types, i));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            state = TaskState.FAILED;
            return null;
        }
        // Catches a cancel that came in after the last row was read.
        if (state == TaskState.CANCELLED) {
            return null;
        }
        state = TaskState.FINISHED;
        return new Playlist(id, name, items, expandMode, shuffleMode, repeatMode, ownerClassName);
    }

    public void cancel() {
        state = TaskState.CANCELLED;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    /**
     * Has no cancel checks and no catch, so a failing row throws straight to the caller.
     */
    static List<AudioItem> createItems(String[] files, String[] titles, String[] descriptions,
            String[] types) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < files.length; i++) {
            items.add(createItem(files, titles, descriptions, types, i));
        }
        return items;
    }

    /** Row i of the arrays; a missing title or description is "". */
    private static AudioItem createItem(String[] files, String[] titles, String[] descriptions,
            String[] types, int i) {
        // With three files and two titles, row 2 gets the title "". The type string goes through
        // AudioSource.fromString.
        return new AudioItem(files[i], (i < titles.length) ? titles[i] : "",
                (i < descriptions.length) ? descriptions[i] : "", AudioSource.fromString(types[i]));
    }
}
