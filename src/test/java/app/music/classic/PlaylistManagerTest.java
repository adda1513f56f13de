/*
 * Tests the playlist manager intent service of the Audio66822 screen: building playlists from four
 * parallel resource arrays, expanding URL and stream rows, saving to and loading from a JSON file
 * in the app's files directory, rejecting old files and cancelling. Each job runs synchronously
 * through Robolectric's intent service controller. Results are read from the broadcasts the shadow
 * application records, and from the manager's static current playlist and status. Because that
 * state is static, setUp clears the current playlist. The load tests read the file written by an
 * expand earlier in the same test.
 */
package app.music.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/** The playlist jobs through Audio66822's manager, sent the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefixes to which the job, broadcast and extra names are appended.
     */
    private static final String ACTION = "azmah.music.classic.Audio66822.PlaylistManager.action.";
    private static final String BROADCAST = "azmah.music.classic.Audio66822.PlaylistManager.broadcast.";
    private static final String EXTRA = "azmah.music.classic.PlaylistManager.extra.";
    /**
     * Name of the saved playlist file in the app's files directory.
     */
    private static final String FILE = "Audio66822_playlist.json";
    private static final String ID = "Audio66822/playlist_483263_499528_66822";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The manager keeps the current playlist in static state, which would otherwise carry over
        // from one test to the next.
        Audio66822_PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent load(long maxAge) {
        // The max age is in milliseconds; the stale test shows that 0 turns the age check off.
        return new Intent(ACTION + "LOAD", null, app, Audio66822_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** As the screen's expandPlaylist(): an empty playlist in the manager, then EXPAND. */
    private Intent expand() {
        // The builder is given no tracks, and EXPAND fills the empty playlist from the arrays
        // named below.
        Audio66822_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder(app).setId(ID)
                .setExpandMode(ExpandMode.AUTOMATIC).setShuffleMode(ShuffleMode.SEQUENTIAL)
                .setRepeatMode(RepeatMode.OFF).setOwnerClassName("app.music.classic.Audio66822").build());
        return new Intent(ACTION + "EXPAND", null, app, Audio66822_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio66822_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio66822_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio66822_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio66822_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static void run(Intent intent) {
        // handleIntent runs the job on the test thread, so its broadcasts and its file are in
        // place when the call returns.
        Robolectric.buildIntentService(Audio66822_PlaylistManager.class, intent).create().handleIntent();
    }

    /** The broadcast actions sent so far, without the prefix. */
    private List<String> broadcasts() {
        List<String> names = new ArrayList<String>();
        // Only manager broadcasts are kept, each must carry the default category, and the prefix
        // is stripped, so ".../broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getAction().startsWith(BROADCAST)) {
                assertTrue(i.hasCategory(Intent.CATEGORY_DEFAULT));
                names.add(i.getAction().substring(BROADCAST.length()));
            }
        }
        return names;
    }

    private Intent last() {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        // The last broadcast of any kind, on the assumption that the manager sent it last.
        return all.get(all.size() - 1);
    }

    private static void assertItem(AudioItem item, AudioSource type, String uri, String title,
            String description) {
        assertEquals(type, item.getType());
        assertEquals(uri, item.getUri());
        assertEquals(title, item.getTitle());
        assertEquals(description, item.getDescription());
    }

    @Test
    public void playlistIsBuiltFromTheFourArrays() {
        // Audio66821 holds only asset rows: built at once, as its onCreate does.
        assertFalse(Playlist.isExpandable(app, R.array.Audio66821_track_types, R.array.Audio66821_track_files));
        Playlist local = new PlaylistBuilder(app).setId("Audio66821/playlist_483263_499528_66821")
                .addTracks(app, R.array.Audio66821_track_files, R.array.Audio66821_track_titles,
                        R.array.Audio66821_track_descriptions, R.array.Audio66821_track_types)
                .setExpandMode(ExpandMode.AUTOMATIC).build();
        assertEquals(2, local.size());
        assertTrue(local.getItem(0).isAsset());
        assertEquals("Audio66821/playlist_483263_499528_66821", local.getFolder());
        // No row has been chosen yet.
        assertEquals(-1, local.getCurrentIndex());

        // Audio66822 has url and stream rows: its manager expands them.
        assertTrue(Playlist.isExpandable(app, R.array.Audio66822_track_types, R.array.Audio66822_track_files));
        run(expand());
        Playlist p = Audio66822_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, p.size());
        assertItem(p.getItem(0), AudioSource.ASSET, "track1.wav", "Asset track",
                "A short tone packaged with the app.");
        // An empty description in the array stays an empty string.
        assertItem(p.getItem(1), AudioSource.URL, "http://localhost:8000/audio66822/track2.wav",
                "Remote track", "");
        assertItem(p.getItem(2), AudioSource.STREAM, "http://localhost:8000/stream66822",
                "Live stream", "A live radio stream.");
        assertTrue(p.getItem(1).isDownloadable() && p.getItem(1).hasShareableUri());
        assertTrue(p.getItem(2).getType().isLiveStream() && !p.getItem(2).isDownloadable());
        assertEquals(ID, p.getId());
        assertEquals("app.music.classic.Audio66822", p.getOwnerClassName());
    }

    @Test
    public void loadOfMissingFileAnswersNotLoadedNotFound() {
        // 86400000 ms is one day.
        run(load(86400000L));
        assertEquals("[PLAYLIST_NOT_LOADED]", broadcasts().toString());
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio66822_PlaylistManager.getPlaylistStatus(app));
    }

    @Test
    public void loadOfUnreadableFileAnswersNotLoadedErrorLoading() throws Exception {
        // Writes content that is not JSON, so the load fails on parsing rather than on a missing
        // file.
        Files.write(new File(app.getFilesDir(), FILE).toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        run(load(86400000L));
        assertEquals("[PLAYLIST_NOT_LOADED]", broadcasts().toString());
        assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
        assertFalse(Audio66822_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void expandAnswersExpandedAndSaves() {
        run(expand());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts().toString());
        // The first broadcast is PLAYLIST_EXPANDED, and it names the playlist.
        assertEquals(ID, shadowOf(app).getBroadcastIntents().get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(FILE, last().getStringExtra(EXTRA + "FILENAME"));
        assertTrue(new File(app.getFilesDir(), FILE).exists());
        assertEquals(PlaylistStatus.SAVED, Audio66822_PlaylistManager.getPlaylistStatus(app));
    }

    @Test
    public void loadAfterSaveAnswersLoadedWithTheSameTracks() {
        run(expand());
        Playlist expanded = Audio66822_PlaylistManager.getCurrentPlaylist();
        Audio66822_PlaylistManager.setCurrentPlaylist(null);
        run(load(86400000L));
        // Index 2, because the expand job sent two broadcasts first.
        assertEquals("PLAYLIST_LOADED", broadcasts().get(2));
        Playlist loaded = Audio66822_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist is a new object with the same tracks in the same order.
        assertTrue(loaded != expanded && loaded.isSamePlaylist(expanded) && loaded.hasSameOrder(expanded));
        assertEquals(AudioSource.STREAM, loaded.getItem(2).getType());
        assertEquals(ExpandMode.AUTOMATIC, loaded.getExpandMode());
    }

    @Test
    public void fileOlderThanMaxAgeAnswersStale() throws Exception {
        run(expand());
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // 90000000 ms, that is 25 hours, is older than the one-day limit given to LOAD.
        json.put("timestamp", System.currentTimeMillis() - 90000000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        run(load(86400000L));
        assertEquals("PLAYLIST_NOT_LOADED", broadcasts().get(2));
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));
        // A max age of 0 turns the check off.
        run(load(0L));
        // Index 3 follows the two expand broadcasts and the NOT_LOADED answer.
        assertEquals("PLAYLIST_LOADED", broadcasts().get(3));
    }

    @Test
    public void cancelStopsAnExpansion() {
        Intent cancel = new Intent(ACTION + "CANCEL", null, app, Audio66822_PlaylistManager.class);
        IntentServiceController<Audio66822_PlaylistManager> manager =
                Robolectric.buildIntentService(Audio66822_PlaylistManager.class, cancel).create();
        // CANCEL goes through onStartCommand, and EXPAND then runs directly, so the expansion
        // starts with the cancel already recorded.
        manager.get().onStartCommand(cancel, 0, 1);
        manager.get().onHandleIntent(expand());
        // One error that tells of the cancel, no PLAYLIST_EXPANDED and no save.
        assertEquals("[ERROR]", broadcasts().toString());
        assertEquals("CANCELLED_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio66822_PlaylistManager.getPlaylistStatus(app));
        // Nothing is saved after the cancel.
        assertFalse(new File(app.getFilesDir(), FILE).exists());

        // An expander cancelled while it builds returns nothing.
        PlaylistExpander expander = new PlaylistExpander(ID, ID);
        expander.cancel();
        // After cancel, build returns null even though a row was added.
        assertEquals(null, expander.addTracks(new String[] { "a" }, new String[] { "" },
                new String[] { "" }, new String[] { "asset" }).build());
    }
}
