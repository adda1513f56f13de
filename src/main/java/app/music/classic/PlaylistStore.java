/*
 * Saves one Playlist as JSON with org.json and reads it back. load reads the whole file into
 * memory as UTF-8, parses it into a new Playlist and records the saved timestamp. save writes a
 * .tmp file and renames it over the target. Both set state to RUNNING, then to FINISHED or FAILED,
 * or stop early once another thread has set CANCELLED.
 */
package app.music.classic;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The saved playlist, a JSON file in the app's files dir: {"timestamp": ms, "playlist": {...}}.
 * A missing file throws FileNotFoundException from load; unreadable content sets FAILED.
 */
public class PlaylistStore {
    /**
     * Package-visible and volatile so code on another thread can set CANCELLED directly; load and
     * save check it between their steps.
     */
    volatile TaskState state = TaskState.PENDING;

    /** Save time in ms since the epoch. */
    long timestamp;

    private Playlist playlist;

    public PlaylistStore() {
    }

    public PlaylistStore(Playlist playlist) {
        this.playlist = playlist;
    }

    public void load(Context context, String fileName) throws IOException {
        state = TaskState.RUNNING;
        // For a missing file, openFileInput throws FileNotFoundException and the state is left at
        // RUNNING.
        InputStream in = context.openFileInput(fileName);
        String text;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                // A cancel seen mid-read returns at once with nothing changed; the finally block
                // still closes the stream.
                if (state == TaskState.CANCELLED) {
                    return;
                }
                bytes.write(buffer, 0, n);
            }
            text = bytes.toString("UTF-8");
        } finally {
            in.close();
        }
        try {
            // Values are parsed into locals first, so a cancel or a parse error keeps the previous
            // timestamp and playlist.
            JSONObject file = new JSONObject(text);
            long savedAt = file.getLong("timestamp");
            Playlist loaded = fromJson(file.getJSONObject("playlist"));
            if (state == TaskState.CANCELLED) {
                return;
            }
            timestamp = savedAt;
            playlist = loaded;
            state = TaskState.FINISHED;
        } catch (JSONException e) {
            state = TaskState.FAILED;
        } catch (IllegalArgumentException e) {
            state = TaskState.FAILED;
        }
    }

    /** The playlist that load read, or null. */
    public Playlist readPlaylist(Context context) {
        // The context is not used. The method returns the constructor's playlist until a load
        // succeeds.
        return playlist;
    }

    /** Writes to a temporary file first, so a failed write keeps the old file. */
    public void save(Context context, String fileName) throws IOException {
        state = TaskState.RUNNING;
        timestamp = System.currentTimeMillis();
        String text;
        try {
            JSONObject file = new JSONObject();
            file.put("version", 1);
            file.put("timestamp", timestamp);
            file.put("playlist", toJson(playlist));
            text = file.toString();
        } catch (JSONException e) {
            state = TaskState.FAILED;
            throw new IOException(e);
        }
        File target = new File(context.getFilesDir(), fileName);
        // openFileOutput takes the bare name and creates it in the files dir, the same folder as
        // target.
        File temporary = new File(context.getFilesDir(), fileName + ".tmp");
        FileOutputStream out = context.openFileOutput(temporary.getName(), Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        // A cancel during the write deletes the temporary file and throws before the rename, so
        // the target is not touched.
        if (state == TaskState.CANCELLED) {
            temporary.delete();
            throw new IOException("Saving " + fileName + " was cancelled");
        }
        // A rename within the files dir replaces an existing target in one step, so a reader sees
        // the old file or the new one, never a partial one.
        if (!temporary.renameTo(target)) {
            state = TaskState.FAILED;
            throw new IOException("Could not write " + fileName);
        }
        state = TaskState.FINISHED;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public boolean isFailed() {
        return state == TaskState.FAILED;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    private static JSONObject toJson(Playlist p) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", p.getId());
        o.put("name", p.getName());
        o.put("ownerClassName", p.getOwnerClassName());
        // put with a null value removes the key, so a null expandMode or ownerClassName is absent
        // from the file and fromJson reads it back as null.
        o.put("expandMode", (p.getExpandMode() != null) ? p.getExpandMode().name() : null);
        o.put("shuffleMode", p.getShuffleMode().name());
        o.put("repeatMode", p.getRepeatMode().name());
        o.put("currentIndex", p.getCurrentIndex());
        // Saves the play-order permutation: items [a,b,c] shuffled to play c, a, b give [2,0,1].
        o.put("order", new JSONArray(p.order));
        JSONArray items = new JSONArray();
        for (AudioItem item : p.items) {
            JSONObject i = new JSONObject();
            i.put("uri", item.getUri());
            i.put("title", item.getTitle());
            i.put("description", item.getDescription());
            i.put("type", item.getType().name());
            i.put("artist", item.getArtist());
            i.put("album", item.getAlbum());
            i.put("year", item.getYear());
            items.put(i);
        }
        o.put("items", items);
        return o;
    }

    private static Playlist fromJson(JSONObject o) throws JSONException {
        JSONArray itemArray = o.getJSONArray("items");
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int n = 0; n < itemArray.length(); n++) {
            JSONObject i = itemArray.getJSONObject(n);
            items.add(new AudioItem(i.getString("uri"), i.getString("title"),
                    i.getString("description"), AudioSource.valueOf(i.getString("type")),
                    i.getString("artist"), i.getString("album"), i.getString("year")));
        }
        Playlist p = new Playlist(o.getString("id"), o.getString("name"), items,
                o.has("expandMode") ? ExpandMode.valueOf(o.getString("expandMode")) : null,
                ShuffleMode.valueOf(o.getString("shuffleMode")),
                RepeatMode.valueOf(o.getString("repeatMode")), o.optString("ownerClassName", null));
        JSONArray order = o.getJSONArray("order");
        // A saved order whose length differs from the item count is ignored and the natural order
        // stays. For example, 3 items with a saved order of [1,0] play 0, 1, 2.
        if (order.length() == items.size()) {
            p.order.clear();
            for (int n = 0; n < order.length(); n++) {
                p.order.add(order.getInt(n));
            }
        }
        // Restored as saved, with no range check; -1 means no current item.
        p.setCurrentIndex(o.getInt("currentIndex"));
        return p;
    }
}
