package app.music.classic;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the SHOUTcast status page "7.html" at the root of a live stream's server and hands its values
 * to the listener. The page body is one line: current listeners, stream status, peak listeners, max
 * listeners, unique listeners, bitrate, song title.
 */
public final class MetadataTask2 extends AsyncTask<String, Void, StreamMetadata> implements MetadataListener {
    /** No status page at the stream's server (bad url, or the server answers without one). */
    static final int ERROR_NO_PAGE = -1;
    /** The server could not be reached or stopped answering; a later try may work. */
    static final int ERROR_IO = -2;
    /** The page is not a status page. */
    static final int ERROR_BAD_PAGE = -3;

    private AudioItemEventListener listener;
    private String url;
    private int error;

    public MetadataTask2(AudioItemEventListener listener) {
        this.listener = listener;
    }

    /** "http://host:8000/stream" gives "http://host:8000/7.html". */
    static URL statusPageUrl(String streamUrl) throws MalformedURLException {
        URL stream = new URL(streamUrl);
        return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
    }

    /** The values of a status page, or null when the text is not one. */
    static StreamMetadata parse(String page) {
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            return new StreamMetadata(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) statusPageUrl(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // A SHOUTcast server sends the page to a browser and the audio to anything else.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_NO_PAGE;
                    return null;
                }
                StreamMetadata metadata = parse(read(connection.getInputStream()));
                if (metadata == null) {
                    error = ERROR_BAD_PAGE;
                }
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            error = ERROR_NO_PAGE;
        } catch (IOException e) {
            error = ERROR_IO;
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onCancelled() {
        // Nothing is delivered after cancellation.
        listener = null;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (isCancelled() || listener == null) {
            return;
        }
        if (metadata == null) {
            // The error is reported, then the info is shown without the stream's values.
            listener.onError(url, error);
            metadata = StreamMetadata.empty();
        }
        listener.onTrackInfo(metadata);
    }
}
