/*
 * Tests AudioCacheService against a local HttpServer on a free port. Covered are downloads,
 * delete, saving and reloading the cache map, and failed, offline, wrongly typed, already cached,
 * duplicate and cancelled downloads. Robolectric does not run started services itself. Each helper
 * therefore pulls the next started intent, parcels it as Android would and drives the service by
 * hand. broadcasts() records the resulting broadcasts as a list of names, which each test compares
 * in order.
 */
package app.music.classic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The cache service driven through its intents and calls; a local HTTP server serves the files. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes joined with names such as "DOWNLOAD", "STATUS_CHANGE" and "FROM_URI" to build the
     * service's actions, broadcasts and extras.
     */
    private static final String ACTION = "azmah.music.classic.AudioCache.action.";
    private static final String BROADCAST = "azmah.music.classic.AudioCache.broadcast.";
    private static final String EXTRA = "azmah.music.classic.extra.";
    /**
     * Body of /song.wav, compared byte for byte with the stored file; /slow.wav sends it twice.
     */
    private static final byte[] SONG = "RIFF....WAVEfmt fake audio bytes".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened by the /slow.wav handler once its first chunk is flushed, so the test knows the
     * download is underway.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Holds the /slow.wav handler before its second chunk until the test, or stopServer, releases
     * it.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Counts requests to /slow.wav, so a duplicate download would show as a second request.
     */
    private final AtomicInteger slowRequests = new AtomicInteger();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool rather than a single thread, so the blocked /slow.wav handler does not hold up
        // other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        // HttpServer picks the longest matching context, so any path not registered below, such as
        // /missing.wav, gets a 404 with no body.
        server.createContext("/", ex -> reply(ex, 404, null, new byte[0]));
        server.createContext("/song.wav", ex -> reply(ex, 200, "audio/x-wav", SONG));
        // A 200 whose Content-Type is HTML, for the unacceptable-type case.
        server.createContext("/page.wav", ex -> reply(ex, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/slow.wav", ex -> {
            slowRequests.incrementAndGet();
            ex.getResponseHeaders().add("Content-Type", "audio/x-wav");
            // A length of 0 sends the body chunked, so the client cannot know how much is still to
            // come.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write(SONG);
            out.flush();
            slowStarted.countDown();
            try {
                // Waits at most 20 seconds; the exception is ignored because the downloader may
                // already have closed the connection.
                slowRelease.await(20, TimeUnit.SECONDS);
                out.write(SONG);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Frees a handler still waiting in /slow.wav, so stop does not leave it parked.
        slowRelease.countDown();
        server.stop(0);
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null)
            ex.getResponseHeaders().add("Content-Type", type);
        // A length of -1 tells HttpServer there is no body, used for the 404 reply.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
            ex.getResponseBody().write(body);
        ex.close();
    }

    /** What Android does to an intent that goes to another component: it is parcelled. */
    private Intent delivered(Intent intent) {
        // A parcel round trip yields a copy as another process would see it, so extras that cannot
        // be parcelled fail here.
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        // Lets extras of the app's own Parcelable types be read back with the test's class loader.
        copy.setExtrasClassLoader(getClass().getClassLoader());
        return copy;
    }

    private Intent nextStarted(Class<?> service) {
        Intent intent = shadowOf(app).getNextStartedService();
        // Fails if the next start went to another service; with nothing started, intent is null
        // and this throws.
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return delivered(intent);
    }

    private void runIntentService(Class<? extends IntentService> service) {
        // handleIntent runs onHandleIntent on the test thread; the idle then runs what it posted
        // to the main looper, such as broadcasts.
        Robolectric.buildIntentService(service, nextStarted(service)).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ServiceController<FileDownloader> startDownloader() {
        // Passes startId 1; the download work itself waits on the downloader's handler looper
        // until finish() runs it.
        return Robolectric.buildService(FileDownloader.class, nextStarted(FileDownloader.class)).create().startCommand(0, 1);
    }

    private void finish(ServiceController<FileDownloader> downloader) {
        // The downloader's looper is drained first, so the results it posts to the main looper
        // exist before that looper is drained.
        shadowOf(downloader.get().handler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void download(AudioCacheService cache, String url) {
        // The DOWNLOAD action goes straight to onStartCommand, which is expected to start a
        // FileDownloader for startDownloader to pick up.
        cache.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url), 0, 1);
        finish(startDownloader());
    }

    /** The cache service's broadcasts, a STATUS_CHANGE written with its status. */
    private List<String> broadcasts() {
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String action = intent.getAction();
            if (action.startsWith(BROADCAST)) {
                String name = action.substring(BROADCAST.length());
                // Example: a STATUS_CHANGE broadcast with STATUS "QUEUED" adds "QUEUED", while a
                // DOWNLOADED broadcast adds "DOWNLOADED", so one list mixes statuses and events.
                sent.add(name.equals("STATUS_CHANGE") ? intent.getStringExtra(EXTRA + "STATUS") : name);
            }
        }
        // Clearing means each call returns only the broadcasts sent since the previous call.
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    /**
     * Unlike broadcasts(), this leaves the recorded broadcasts in place.
     */
    private Intent lastBroadcast(String name) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ((BROADCAST + name).equals(intent.getAction()))
                last = intent;
        return last;
    }

    @Test
    public void downloadStoresTheFileInTheCacheFolderAndMarksItCached() throws IOException {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        String url = base + "/song.wav";

        download(cache, url);

        File file = new File(cache.getItemPath(url));
        assertTrue(cache.isItemCached(url));
        assertEquals(CacheStatus.DOWNLOADED, cache.getItemStatus(url));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        Intent done = lastBroadcast("DOWNLOADED");
        assertEquals(url, done.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), done.getStringExtra(EXTRA + "TO_PATH"));
        // The sequence is compared in order, including the repeated DOWNLOADING and DOWNLOADED
        // entries.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED"), broadcasts());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        String url = base + "/song.wav";
        download(cache, url);
        File file = new File(cache.getItemPath(url));
        // Drops the download's broadcasts, so the check below sees only those of the delete.
        broadcasts();

        // Runs any AsyncTask inline; the following idle then runs what it posts to the main
        // looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        cache.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        assertFalse(cache.isItemCached(url));
        // After a delete the item is back to READY rather than gone.
        assertEquals(CacheStatus.READY, cache.getItemStatus(url));
        assertEquals(file.getPath(), lastBroadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(Arrays.asList("READY", "DELETED"), broadcasts());
    }

    @Test
    public void cacheMapIsSavedAndLoadedAgainOnANewStart() {
        String url = base + "/song.wav";
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        // requestLoad starts AudioCacheLoader with the map's file name; runIntentService runs it.
        first.get().requestLoad("Test_cache.dat");
        runIntentService(AudioCacheLoader.class);
        // No file yet: an empty map is loaded.
        assertEquals(Arrays.asList("LOADED"), broadcasts());
        download(first.get(), url);
        String path = first.get().getItemPath(url);

        // Destroying the service starts AudioCacheSaver, which writes the map into the app's files
        // directory.
        first.destroy();
        runIntentService(AudioCacheSaver.class);
        assertTrue(new File(app.getFilesDir(), "Test_cache.dat").exists());

        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        // A new service instance knows nothing of the url until it loads the saved map.
        assertFalse(second.hasItem(url));
        second.requestLoad("Test_cache.dat");
        runIntentService(AudioCacheLoader.class);
        assertTrue(second.isItemCached(url));
        assertEquals(path, second.getItemPath(url));
        assertEquals(CacheStatus.DOWNLOADED, second.getItemStatus(url));
    }

    @Test
    public void failedDownloadLeavesTheItemUncachedAndReportsTheError() throws IOException {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // A socket bound and closed at once leaves a port with no listener, so connecting to it is
        // refused.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        closed.close();
        String missing = base + "/missing.wav";
        String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/song.wav";
        // A server that stops sending partway for longer than the read timeout.
        String stalled = base + "/slow.wav";

        for (String url : new String[] {missing, unreachable, stalled}) {
            download(cache, url);
            assertFalse(cache.isItemCached(url));
            assertEquals(CacheStatus.ERROR, cache.getItemStatus(url));
            assertFalse(new File(cache.getItemTempPath(url)).exists());
            // Each of the three failures must give the same sequence, ending in ERROR, and leave
            // no temp file.
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADING", "ERROR", "ERROR"), broadcasts());
        }

        // Offline: nothing is queued or started.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        String url = base + "/song.wav";
        assertFalse(cache.downloadFile(url, false, true));
        assertFalse(cache.hasItem(url));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloaderRules() {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();

        // A response of an unacceptable type (text/html) is an error and is not stored.
        String page = base + "/page.wav";
        download(cache, page);
        assertEquals(CacheStatus.ERROR, cache.getItemStatus(page));
        assertFalse(new File(cache.getItemTempPath(page)).exists());

        // A cached file that is still there is not fetched again.
        String song = base + "/song.wav";
        download(cache, song);
        broadcasts();
        // A cached file still on disk returns true at once, with no new download started.
        assertTrue(cache.downloadFile(song, false, true));
        assertEquals(Arrays.asList("READY", "ALREADY_IN_CACHE"), broadcasts());
        assertNull(shadowOf(app).getNextStartedService());

        // A repeated request for a running download is dropped; CANCEL stops the running one.
        String slow = base + "/slow.wav";
        // startId 3; the FileDownloader intent it starts is only peeked at next, so it stays
        // queued for startDownloader.
        cache.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", slow), 0, 3);
        Intent request = shadowOf(app).peekNextStartedService();
        ServiceController<FileDownloader> downloader = startDownloader();
        try {
            // The wait returns once the first chunk is sent, so the download is in progress before
            // the duplicate request.
            assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Runs the status update posted by the downloader, so DOWNLOADING is visible.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheStatus.DOWNLOADING, cache.getItemStatus(slow));
        // The same request again, sent while the first is running; it must not open a second
        // connection.
        downloader.withIntent(delivered(request)).startCommand(0, 2);
        // cancelDownload starts a FileDownloader intent, which the next line delivers.
        cache.cancelDownload(slow);
        downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 3);
        // Lets the server thread finish, then finish() runs the downloader's remaining work.
        slowRelease.countDown();
        finish(downloader);

        assertEquals(CacheStatus.CANCELLED, cache.getItemStatus(slow));
        assertFalse(cache.isItemCached(slow));
        String path = cache.getItemPath(slow);
        // Neither the final file nor its ".part" file may remain.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
        // Exactly one request reached the server, so the duplicate was dropped.
        assertEquals(1, slowRequests.get());
    }
}
