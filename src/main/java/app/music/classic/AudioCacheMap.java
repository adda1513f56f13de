/*
 * Keeps one CacheItem per key in a HashMap and serves it through CacheApi. Setters create the item
 * on first use, while getters fall back to CacheItem.empty() and add nothing. Status changes pass
 * through changeStatus, which calls the single listener only when the value really changes. One
 * byte format, from write and read, serves both the map file and the Parcel.
 */
package app.music.classic;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache map: key (the track's URL) to CacheItem. It is parcelled between the cache services,
 * and written to and read from the map file as a DataOutputStream. The listener is not kept.
 */
public class AudioCacheMap implements CacheApi, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Any setter that goes through here stores a fresh item, so afterwards hasItem is true for
     * that key even if only one field was set.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changeStatus(String key, CacheItem item, CacheStatus status) {
        // Setting the status it already has is a no-op, so repeated calls with one value fire no
        // callback.
        if (item.status != status) {
            item.status = status;
            if (listener != null)
                listener.onItemStatusChanged(key, status);
        }
    }

    @Override
    public CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key yields CacheItem.empty() without storing it, so hasItem stays false.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return Environment.getExternalStorageDirectory().getPath() + "/Android/data/app.music.classic/cache";
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setItemValue(String key, int value) {
        // Only the value changes here; no status change, so the listener is not called.
        item(key).value = value;
    }

    @Override
    public void setItemValueAndStatus(String key, int value, CacheStatus status) {
        CacheItem item = item(key);
        item.value = value;
        changeStatus(key, item, status);
    }

    @Override
    public void setItemStatus(String key, CacheStatus status) {
        changeStatus(key, item(key), status);
    }

    @Override
    public void setItemPath(String key, String path) {
        item(key).path = path;
    }

    @Override
    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    @Override
    public boolean isItemCached(String key) {
        return getCacheItem(key).cached;
    }

    @Override
    public CacheStatus getItemStatus(String key) {
        return getCacheItem(key).status;
    }

    @Override
    public String getItemPath(String key) {
        return getCacheItem(key).path;
    }

    /** An MD5 hex of the key, plus the extension of the URL's file name when it has one. */
    @Override
    public String getItemFileName(String key) {
        StringBuilder name = new StringBuilder();
        try {
            // The 16 MD5 bytes each print as two lowercase hex digits, 32 chars in all; %02x
            // prints a negative byte unsigned, e.g. -1 as ff.
            for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)))
                name.append(String.format("%02x", b));
        } catch (NoSuchAlgorithmException e) {
            // Fallback when MD5 is unavailable: the hex of hashCode, at most 8 chars.
            name.append(Integer.toHexString(key.hashCode()));
        }
        String file = key.replaceFirst("[?#].*$", "");
        file = file.substring(file.lastIndexOf('/') + 1);
        int dot = file.lastIndexOf('.');
        // The extension, dot included, may be at most 6 chars: ".flac" is kept, ".backup1" is
        // dropped, and a name with no dot adds nothing.
        if (dot >= 0 && file.length() - dot <= 6)
            name.append(file.substring(dot));
        return name.toString();
    }

    @Override
    public String getItemTempPath(String key) {
        // The name depends only on the key, so the same URL always maps to the same path.
        return getCacheDirectory() + "/" + getItemFileName(key);
    }

    @Override
    public void setItemFlag(String key, boolean cached) {
        item(key).cached = cached;
    }

    /**
     * Layout: int count, then per entry the UTF key, int value, UTF status name, UTF path and
     * boolean flag; status and path must be non-null for name() and writeUTF. HashMap order
     * decides entry order, which read does not rely on.
     */
    void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeInt(item.value);
            out.writeUTF(item.status.name());
            out.writeUTF(item.path);
            out.writeBoolean(item.cached);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // Fields are read in write's order; a count of zero or less gives an empty map, and a
        // status name not in CacheStatus makes valueOf throw IllegalArgumentException.
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.value = in.readInt();
            item.status = CacheStatus.valueOf(in.readUTF());
            item.path = in.readUTF();
            item.cached = in.readBoolean();
            // A repeated key overwrites the earlier entry.
            map.items.put(key, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Parcelled as the bytes of the map file, so both hold the same fields. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // Writing to memory does no real I/O, so an IOException here is rethrown unchecked.
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // createByteArray in CREATOR reads back this one array.
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                // Rebuilt via read, so no listener is set on the new map.
                return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
