/*
 * Parameterized Robolectric tests that run every launcher activity found in the manifest through
 * its user jobs: the list and refresh, playback controls, shuffle and repeat, track info, sharing,
 * setting sounds, and jumping to the current track across rotation. Before each test, a local HTTP
 * server is bound on localhost:8000 to answer the url and stream rows. The shadow media player
 * reports a fixed 60-second duration, and the screen is started through a fresh AndroidHost. The
 * helpers at the bottom act as a user would (tap, click, menu, context menu), and each calls
 * host.settle() so that service callbacks and UI updates have run before the assertions read
 * state.
 */
package app.music.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The seven jobs of every launcher screen in the manifest, each started from its launcher entry. A local
 * server on localhost:8000 (the arrays' url and stream rows) serves a WAV for any path and the SHOUTcast
 * status page /7.html.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = AndroidHost.ManagedDialogs.class)
public class ScreenTest {
    /**
     * Duration in milliseconds that the media info provider reports for every source; the seek bar
     * maximum and the total-time label are checked against it.
     */
    private static final int DURATION = 60000;
    /**
     * The track-info test expects this page to yield the listener arguments 3 and 2, the bitrate
     * 128 and a title ending in Test Song.
     */
    private static final String STATUS_PAGE = "<html><body>3,1,5,32,2,128,Test Song</body></html>";

    /**
     * Reads the manifest directly and yields one parameter per launcher activity, which {0} also
     * uses as the test name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() throws Exception {
        // SCREEN=AudioNNNNN in the environment runs one screen only
        String only = System.getenv("SCREEN");
        List<Object[]> screens = new ArrayList<>();
        NodeList activities = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++) {
            Element activity = (Element) activities.item(i);
            String filter = "";
            // The wildcard returns every descendant element (intent-filter, action, category), so
            // their android:name values are joined with spaces into one string searched below.
            NodeList names = activity.getElementsByTagName("*");
            for (int j = 0; j < names.getLength(); j++) {
                filter += ((Element) names.item(j)).getAttribute("android:name") + " ";
            }
            // A relative name such as .Audio66821 loses its leading dot so that start() can append
            // it to the package name.
            String name = activity.getAttribute("android:name").replaceFirst("^\\.", "");
            if (filter.contains("android.intent.action.MAIN") && filter.contains("android.intent.category.LAUNCHER")
                    && (only == null || only.equals(name))) {
                screens.add(new Object[] {name});
            }
        }
        return screens;
    }

    private final String screen;
    private HttpServer server;
    private AndroidHost host;
    private ActivityController<ListActivity> controller;
    private ListActivity activity;

    public ScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // The body served for every path other than the status page is this asset track, read from
        // the source tree.
        byte[] wav = Files.readAllBytes(new File("src/main/assets/Audio66821/playlist_483263_499528_66821/track1.wav").toPath());
        server = HttpServer.create();
        // A port still held by another run is retried every 200 ms; after 600 retries, about two
        // minutes, the BindException is rethrown.
        for (int tries = 0; ; tries++) {
            try {
                server.bind(new InetSocketAddress("localhost", 8000), 0);
                break;
            } catch (java.net.BindException e) {
                // another test run on this machine holds the port for a while
                if (tries == 600) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        // /7.html answers with the status page as text/html, and any other path with the WAV bytes
        // as audio/wav, with the exact body length in the headers.
        server.createContext("/", exchange -> {
            boolean page = exchange.getRequestURI().getPath().equals("/7.html");
            byte[] body = page ? STATUS_PAGE.getBytes("UTF-8") : wav;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Every data source, whether asset, url or stream, reports DURATION as its length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        host = new AndroidHost();
        start();
    }

    @After
    public void tearDown() {
        // server is null when reading the WAV failed before it was created.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void listShowsThePlaylist() {
        assertEquals(Arrays.asList(array("titles")), rowTitles());
        MenuItem refresh = menuItem(R.id.refresh);
        // The refresh item exists only when the playlist has a url or stream row; asset-only
        // screens have none.
        if (!Arrays.asList(array("types")).contains("url") && !Arrays.asList(array("types")).contains("stream")) {
            assertNull(refresh);
            return;
        }
        // loaded (not found), expanded and saved by the manager; the refresh item spins while it expands
        assertTrue(activity.getFileStreamPath(screen + "_playlist.json").exists());
        assertNull(refresh.getActionView());
        // While the refresh runs the item carries an action view; settling completes it, removes
        // the view and must leave the same titles.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertNotNull(menuItem(R.id.refresh).getActionView());
        host.settle();
        assertNull(menuItem(R.id.refresh).getActionView());
        assertEquals(Arrays.asList(array("titles")), rowTitles());
    }

    @Test
    public void controlsPlayTheTappedTrack() {
        tapRow(0);
        AudioService service = host.audioService;
        assertEquals(PlayerState.Playing, service.getPlayerState());
        assertEquals(array("files")[0], service.getCurrentItem().getUri());
        assertTrue(text(R.id.track_title).contains(array("titles")[0]));
        assertEquals(TimeFormatter.format(DURATION), text(R.id.time_total));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(DURATION, seekBar.getMax());
        // Advancing the main looper three seconds moves the seek bar; at least 2000 allows slack
        // in the update timing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));

        // Simulates a user drag to 30000 ms (fromUser true); the service position must then be
        // within one second of it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle();
        assertTrue(Math.abs(service.getCurrentPosition() - 30000) < 1000);
        assertEquals(TimeFormatter.format(30000), text(R.id.time_current));

        click(R.id.pause);
        assertEquals(PlayerState.Paused, service.getPlayerState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // While paused, the current-time view must show a different visibility in two samples
        // taken 500 ms apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, time.getVisibility());

        click(R.id.play);
        assertEquals(PlayerState.Playing, service.getPlayerState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        click(R.id.next);
        assertEquals(array("files")[1], service.getCurrentItem().getUri());
        assertTrue(text(R.id.track_title).contains(array("titles")[1]));
        // Prev from the second track returns to the first, so the current URI is row 0's file
        // again.
        click(R.id.prev);
        assertEquals(array("files")[0], service.getCurrentItem().getUri());
        // Stop is a menu entry, not a button, and resets the current time to 0:00.
        select(R.id.stop);
        assertEquals(PlayerState.Stopped, service.getPlayerState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatReachTheServiceAndAreKept() {
        select(R.id.shuffle_mode_on);
        select(R.id.repeat_mode_all);
        assertEquals(ShuffleMode.SHUFFLE, host.audioService.getPlaylist().getShuffleMode());
        assertEquals(RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        assertIndicators(R.drawable.ic_indicator_shuffle_on, R.drawable.ic_indicator_repeat_all);

        // Destroying the activity and starting a new host and screen checks that the modes are
        // kept; this time the repeat mode is read from the playlist rather than the service.
        controller.pause().stop().destroy();
        host = new AndroidHost();
        start();
        assertEquals(ShuffleMode.SHUFFLE, host.audioService.getPlaylist().getShuffleMode());
        assertEquals(RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().getRepeatMode());
        assertIndicators(R.drawable.ic_indicator_shuffle_on, R.drawable.ic_indicator_repeat_all);
        select(R.id.shuffle_mode_off);
        select(R.id.repeat_mode_off);
        assertIndicators(R.drawable.ic_indicator_shuffle_off, R.drawable.ic_indicator_repeat_off);
    }

    @Test
    public void trackInfoFromTheContextMenu() throws Exception {
        // AsyncTask work is queued here instead of run, so the progress dialog can be seen before
        // the lookup finishes.
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        String[] types = array("types");
        for (int row = 0; row < types.length; row++) {
            String url = array("files")[row];
            // Registers an artist for each row's file, so a url row must show Test Artist from the
            // metadata lookup.
            ShadowMediaMetadataRetriever.addMetadata(
                    org.robolectric.shadows.util.DataSource.toDataSource(url, new HashMap<String, String>()),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
            // The group 6 context entry must first show a progress dialog, then, once the queued
            // work has run, an info dialog.
            selectContextItem(row, 6);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            runAll(background);
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            String title = dialogText(info, R.id.title_text);
            assertTrue(title, title.startsWith(array("titles")[row]));
            String description = array("descriptions")[row];
            // The description view is hidden when the row's description is empty, and otherwise
            // shows it unchanged.
            assertEquals(description.isEmpty() ? View.GONE : View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
            assertTrue(description.isEmpty() || description.equals(dialogText(info, R.id.description_text)));
            if (types[row].equals("stream")) {
                assertTrue(title.endsWith("Test Song"));
                String status = dialogText(info, R.id.shoutcast_text);
                assertTrue(status.contains(activity.getString(R.string.metadata_current_listeners, 3, 2)));
                assertTrue(status.contains(activity.getString(R.string.metadata_bitrate, 128)));
            } else if (types[row].equals("url")) {
                assertEquals("Test Artist", dialogText(info, R.id.artist_text));
            } else {
                assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
            }
            ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The lookup result has arrived but is not shown yet when the screen turns: the restored
        // progress dialog has nothing to look up and gives way to a toast.
        int stream = Arrays.asList(types).indexOf("stream");
        if (stream >= 0) {
            selectContextItem(stream, 6);
            // Running only the queued lookup and one main-looper task leaves the screen between
            // result and display when recreate happens.
            background.remove(0).run();
            shadowOf(Looper.getMainLooper()).runOneTask();
            controller.recreate();
            activity = controller.get();
            host.settle();
            assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }

        // The screen turns while an asset's lookup is pending: its progress dialog comes back
        // before the playlist has loaded again.
        selectContextItem(Arrays.asList(types).indexOf("asset"), 6);
        controller.recreate();
        activity = controller.get();
        host.settle();
        assertEquals(Arrays.asList(array("titles")), rowTitles());
    }

    @Test
    public void shareWhatIsPlaying() {
        // The initial share text is built from the app label; the reflection reads the share
        // intent that the ActionBarSherlock chooser model holds for share_history.xml.
        String idle = activity.getString(R.string.listening_to, activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
        Object history = ReflectionHelpers.callStaticMethod(ActivityChooserModelClass(), "get",
                ClassParameter.from(Context.class, activity), ClassParameter.from(String.class, "share_history.xml"));
        Intent action = ReflectionHelpers.callInstanceMethod(history, "getIntent");
        assertEquals(idle, action.getStringExtra(Intent.EXTRA_TEXT));
        tapRow(0);
        // The share menu entry sends ACTION_SEND with the playing title, and the group 4 context
        // entry on row 1 sends row 1's title.
        select(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(array("titles")[0]));
        selectContextItem(1, 4);
        share = shadowOf(activity).getNextStartedActivity();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(array("titles")[1]));
    }

    @Test
    public void setAnAssetAsSound() {
        // External storage must be mounted for an asset to be set; the group 3 entry on it must
        // leave a default alarm URI.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String[] types = array("types");
        int asset = Arrays.asList(types).indexOf("asset");
        selectContextItem(asset, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
        int stream = Arrays.asList(types).indexOf("stream");
        if (stream >= 0) {
            selectContextItem(stream, 2);
            assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                    ShadowToast.getTextOfLatestToast());
        }
        // With storage unmounted, the group 2 entry on an asset only shows a toast and leaves the
        // notification default unset.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        selectContextItem(asset, 2);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void currentTrackAndRotation() {
        select(R.id.goto_current_track);
        // With nothing played yet, going to the current track only shows a toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Running AsyncTask work inline makes the info lookup finish within the context-menu call.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        tapRow(1);
        // Moving the selection to row 0 makes the jump observable: it must return to row 1 without
        // a new toast.
        activity.getListView().setSelection(0);
        int toasts = ShadowToast.shownToastCount();
        select(R.id.goto_current_track);
        assertEquals(1, activity.getListView().getSelectedItemPosition());
        assertEquals(toasts, ShadowToast.shownToastCount());
        click(R.id.pause);
        // An info dialog is opened while paused; after recreate, the title, list, dialog, paused
        // state and play button must all come back.
        selectContextItem(0, 6);
        shadowOf(Looper.getMainLooper()).idle();
        String playing = text(R.id.track_title);
        controller.recreate();
        activity = controller.get();
        host.settle();
        assertEquals(playing, text(R.id.track_title));
        assertEquals(Arrays.asList(array("titles")), rowTitles());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(array("titles")[0], dialogText(info, R.id.title_text));
        assertEquals(PlayerState.Paused, host.audioService.getPlayerState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    // ---- driving the screen as a user does

    private void start() {
        // host.start loads the activity class by its full name; a missing class becomes an
        // assertion failure.
        try {
            controller = host.start("app.music.classic." + screen);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        activity = controller.get();
    }

    /**
     * Resolves the array by name at run time, e.g. screen Audio66821 and kind titles give
     * Audio66821_track_titles.
     */
    private String[] array(String kind) {
        return activity.getResources().getStringArray(
                activity.getResources().getIdentifier(screen + "_track_" + kind, "array", activity.getPackageName()));
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
            titles.add(((AudioItem) activity.getListAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void tapRow(int position) {
        ListView list = activity.getListView();
        // Passes the row view, with the position also used as the row id, as a real tap on the
        // list would.
        list.performItemClick(list.getChildAt(position), position, position);
        host.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void select(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    /** The options menu ActionBarSherlock made for the screen. */
    private MenuItem menuItem(int id) {
        // Reaches the menu ActionBarSherlock keeps in its private fields and unwraps it to the
        // platform menu; findItem gives null for an item the screen did not add.
        Menu menu = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mSherlock"), "mMenu");
        android.view.Menu platform = ReflectionHelpers.callInstanceMethod(menu, "unwrap");
        return platform.findItem(id);
    }

    /** A long press on the row, then the context menu entry of the given group. */
    private void selectContextItem(int position, int group) {
        ListView list = activity.getListView();
        // Builds the context menu directly rather than through a long press, then dispatches the
        // first item of the given group as a context-menu selection.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, list,
                new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, position));
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
                host.settle();
                return;
            }
        }
        throw new AssertionError("no context menu entry of group " + group + " on row " + position);
    }

    private void assertIndicators(int shuffle, int repeat) {
        // Compares the resource id each indicator's drawable was created from, which identifies
        // the icon shown.
        assertEquals(shuffle, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.indicator_shuffle))
                .getDrawable()).getCreatedFromResId());
        assertEquals(repeat, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.indicator_repeat))
                .getDrawable()).getCreatedFromResId());
    }

    private static Class<?> ActivityChooserModelClass() {
        try {
            // The chooser model class is looked up by name and its methods are called through
            // reflection.
            return Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the AsyncTask work held back so far, then what it posts. */
    private void runAll(List<Runnable> background) {
        // Removes and runs each queued task in order, including tasks added while running, then
        // idles the main looper so their results are delivered.
        while (!background.isEmpty()) {
            background.remove(0).run();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
