package app.music.classic;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, given its url, the way MetadataLoader reads an asset.
 */
public final class AudioFileLoader extends AsyncTask<String, Void, TrackMetadata> implements MetadataListener {
    private MetadataCallback listener;

    public AudioFileLoader(MetadataCallback listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return MetadataLoader.readTags(retriever);
        } catch (RuntimeException e) {
            // A bad url or an unreadable file gives empty tags, as for an asset.
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
            }
        }
        return TrackMetadata.empty();
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (!isCancelled() && listener != null) {
            listener.onMetadataLoaded(metadata);
        }
    }
}
