package app.music.classic;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen in resource (display) order, with a play order, the current index
 * (-1 for none), the shuffle and repeat modes and the player state. The id is also the asset
 * folder of its local files. It travels between components through static fields and the
 * in-process binder, and is saved by PlaylistStore.
 */
public class Playlist {
    final String id;
    final String name;
    final List<AudioItem> items;
    /** Play order: a permutation of item indexes. */
    final List<Integer> order;
    private final ExpandMode expandMode;
    private final String ownerClassName;
    private int currentIndex = -1;
    private ShuffleMode shuffleMode;
    private RepeatMode repeatMode;
    private PlayerState playerState = PlayerState.Stopped;

    Playlist(String id, String name, List<AudioItem> items, ExpandMode expandMode,
            ShuffleMode shuffleMode, RepeatMode repeatMode, String ownerClassName) {
        this.id = id;
        this.name = (name != null) ? name : id;
        this.items = new ArrayList<AudioItem>(items);
        this.order = new ArrayList<Integer>();
        for (int i = 0; i < this.items.size(); i++) {
            order.add(i);
        }
        this.expandMode = expandMode;
        this.shuffleMode = (shuffleMode != null) ? shuffleMode : ShuffleMode.SEQUENTIAL;
        this.repeatMode = (repeatMode != null) ? repeatMode : RepeatMode.OFF;
        this.ownerClassName = ownerClassName;
    }

    /**
     * True when a row of the arrays is remote (url or stream): such a playlist is loaded or
     * expanded by its PlaylistManager instead of being built at once.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; (i < types.length) && (i < files.length); i++) {
            if (AudioSource.fromString(types[i]).isRemote()) {
                return true;
            }
        }
        return false;
    }

    /** Does nothing; every sync routine calls it first. */
    public static void ensureInitialized() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The asset folder of the local files, which is the id. */
    public String getFolder() {
        return id;
    }

    public ExpandMode getExpandMode() {
        return expandMode;
    }

    public String getOwnerClassName() {
        return ownerClassName;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /** The item at a display index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The uri (cache key) of the item at a display index, or null. */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.getUri() : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSameItem(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).getUri())) {
                    return i;
                }
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * Moves to the next item in play order; from -1 to the first. At the end a manual move wraps,
     * an automatic one wraps only with ALL_TRACKS. An automatic move with ONE_TRACK stays on the
     * track. Returns false when there is no next item (the index is then unchanged).
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        int position = order.indexOf(currentIndex);
        if (position == -1) {
            currentIndex = order.get(0);
            return true;
        }
        if ((reason == AdvanceReason.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK)) {
            return true;
        }
        if (position + 1 < order.size()) {
            currentIndex = order.get(position + 1);
            return true;
        }
        if ((reason == AdvanceReason.MANUAL) || (repeatMode == RepeatMode.ALL_TRACKS)) {
            currentIndex = order.get(0);
            return true;
        }
        return false;
    }

    /** One step back in play order; at the first it wraps only with ALL_TRACKS. From -1 to the first. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int position = order.indexOf(currentIndex);
        if (position == -1) {
            currentIndex = order.get(0);
        } else if (position > 0) {
            currentIndex = order.get(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(order.size() - 1);
        }
    }

    public ShuffleMode getShuffleMode() {
        return shuffleMode;
    }

    /** SEQUENTIAL restores the natural order; SHUFFLE keeps the order until shuffle() is called. */
    public void setShuffleMode(ShuffleMode mode) {
        shuffleMode = mode;
        if (mode == ShuffleMode.SEQUENTIAL) {
            Collections.sort(order);
        }
    }

    /** A new random play order; the current item stays current. */
    public void shuffle() {
        Collections.shuffle(order);
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public void setPlayerState(PlayerState state) {
        playerState = state;
    }

    /** The very same object. */
    public boolean isSameInstance(Object other) {
        return this == other;
    }

    /** The same playlist by id, so a reloaded copy still counts. */
    public boolean isSamePlaylist(Playlist other) {
        return (other != null) && id.equals(other.id);
    }

    /** The same items in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if ((other == null) || (other.size() != size())) {
            return false;
        }
        for (int p = 0; p < order.size(); p++) {
            if (!AudioItem.isSameItem(items.get(order.get(p)), other.items.get(other.order.get(p)))) {
                return false;
            }
        }
        return true;
    }
}
