/*
 * Started with intents that carry a source URI, a target path and options. Each new URI joins
 * pending, and its job is posted to the single HandlerThread, so jobs run in arrival order. The
 * cancelled set is filled on the main thread and polled by the worker before connecting and
 * between read chunks. Both sets drop a URI when its job ends. A job reports its end as a
 * DOWNLOADED, CANCELLED or ERROR broadcast, preceded by DOWNLOADING once it goes to the network.
 */
package app.music.classic;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads one file at a time on its own worker thread, into TO_PATH + ".part", renamed to
 * TO_PATH when complete. A CANCEL for a queued or running URL is handled at once on the main
 * thread. Results go out as broadcasts. A connect or read that stalls for TIMEOUT_MILLIS ends the
 * download with an error.
 */
public class FileDownloader extends Service {
    /**
     * Applies per connect and per read call, not to the whole download: a slow transfer that keeps
     * delivering bytes within each 10-second window never times out.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    Handler handler;
    /**
     * URIs queued or running. add returning false is how a repeat request is detected; the main
     * thread adds and the worker removes.
     */
    private final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Receives a URI only while that URI is in pending, and the worker removes it when the job
     * ends.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public void onCreate() {
        // A single looper thread, so posted jobs run strictly one after another; onDestroy quits
        // it.
        HandlerThread thread = new HandlerThread("FileDownloader");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String fromUri = intent.getStringExtra("azmah.music.classic.extra.FROM_URI");
        if ("azmah.music.classic.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Locking pending makes the check and the add one step against the worker's
            // remove-both block, so a cancel cannot land after a job has cleared its entries and
            // then linger to kill a later request for the same URI.
            synchronized (pending) {
                if (pending.contains(fromUri))
                    cancelled.add(fromUri);
            }
            // A cancel for an unknown URI is ignored, but its start id still has to be released.
            stopAfterQueue(startId);
        } else if (fromUri != null && pending.add(fromUri)) {
            final String toPath = intent.getStringExtra("azmah.music.classic.extra.TO_PATH");
            final String accept = intent.getStringExtra("azmah.music.classic.extra.ACCEPT_HEADER");
            final boolean autoplay = intent.getBooleanExtra("azmah.music.classic.extra.AUTOPLAY", false);
            final boolean overwrite = intent.getBooleanExtra("azmah.music.classic.extra.OVERWRITE", false);
            // Null when the extra is absent; download then skips the MIME check.
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra("azmah.music.classic.extra.UNACCEPTABLE_MIME_TYPES");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    download(fromUri, toPath, accept, autoplay, overwrite, unacceptable);
                    synchronized (pending) {
                        pending.remove(fromUri);
                        cancelled.remove(fromUri);
                    }
                    // stopSelf(startId) stops the service only if this id is the latest start, so
                    // a request that arrived meanwhile keeps it running.
                    stopSelf(startId);
                }
            });
        } else {
            // A repeat request for a URL already queued or running is dropped.
            stopAfterQueue(startId);
        }
        // If the process is killed, queued jobs are not redelivered.
        return START_NOT_STICKY;
    }

    /** Stops the service once the jobs queued before this start have run, as IntentService does. */
    private void stopAfterQueue(final int startId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stopSelf(startId);
            }
        });
    }

    private void download(String fromUri, String toPath, String accept, boolean autoplay, boolean overwrite, ArrayList<String> unacceptable) {
        File to = new File(toPath);
        // Without overwrite, an existing target counts as downloaded, with no network access and
        // no DOWNLOADING broadcast.
        if (!overwrite && to.exists()) {
            broadcastDownloaded(fromUri, toPath, autoplay);
            return;
        }
        // A cancel that arrived while the job waited in the queue ends it before connecting.
        if (cancelled.contains(fromUri)) {
            broadcastCancelled(fromUri);
            return;
        }
        broadcastDownloading(fromUri, toPath);

        File part = new File(toPath + ".part");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(fromUri).openConnection();
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            if (accept != null)
                conn.setRequestProperty("Accept", accept);
            // getResponseCode sends the request; any status but 200, such as 206 or 304, is
            // reported as an error.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(fromUri, "HTTP " + code + " " + conn.getResponseMessage());
                return;
            }
            String type = conn.getContentType();
            if (type != null && unacceptable != null) {
                // Parameters are cut off and case is folded, so "Text/HTML; charset=utf-8" is
                // compared as "text/html"; list entries must therefore be lower case to match.
                String mime = type.split(";")[0].trim().toLowerCase();
                if (unacceptable.contains(mime)) {
                    broadcastError(fromUri, "Unacceptable content type " + type);
                    return;
                }
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(part);
            boolean stopped = false;
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after each chunk is read and before it is written, so the chunk in
                    // hand is dropped. A cancel during a stalled read takes effect only when that
                    // read returns or times out.
                    if (cancelled.contains(fromUri)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            if (stopped) {
                part.delete();
                broadcastCancelled(fromUri);
                return;
            }
            // renameTo over an existing file behaves differently across platforms, so the target
            // is deleted first.
            to.delete();
            if (!part.renameTo(to)) {
                part.delete();
                broadcastError(fromUri, "Unable to write " + toPath);
                return;
            }
            broadcastDownloaded(fromUri, toPath, autoplay);
        } catch (IOException e) {
            part.delete();
            broadcastError(fromUri, e.toString());
        } finally {
            // Runs after every path that opened a connection, including the early returns.
            if (conn != null)
                conn.disconnect();
        }
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent("azmah.music.classic.FileDownloader.broadcast.DOWNLOADING");
        // Receivers must list CATEGORY_DEFAULT in their filter, since every category on a
        // broadcast intent has to appear there for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("azmah.music.classic.extra.FROM_URI", fromUri);
        intent.putExtra("azmah.music.classic.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent("azmah.music.classic.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("azmah.music.classic.extra.FROM_URI", fromUri);
        intent.putExtra("azmah.music.classic.extra.TO_PATH", toPath);
        // Echoes the AUTOPLAY value from the request unchanged.
        intent.putExtra("azmah.music.classic.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri) {
        Intent intent = new Intent("azmah.music.classic.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("azmah.music.classic.extra.FROM_URI", fromUri);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message) {
        Intent intent = new Intent("azmah.music.classic.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("azmah.music.classic.extra.FROM_URI", fromUri);
        // Carries "HTTP <code> <reason>", the unacceptable-type or write-failure text, or the
        // exception's toString.
        intent.putExtra("azmah.music.classic.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Queued jobs that have not started are dropped; a job already running is not interrupted
        // by quit and runs to its end.
        handler.getLooper().quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; work arrives only through start intents.
        return null;
    }
}
