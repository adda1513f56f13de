/*
 * Reads an audio asset's tags off the main thread and hands the result to a MetadataCallback.
 * doInBackground passes the descriptors to extractMetadata, which points a MediaMetadataRetriever
 * at the first one and builds a TrackMetadata through readTags. onPostExecute delivers the result
 * unless the task was cancelled.
 */
package app.music.classic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataLoader extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata> implements MetadataListener {
    private MetadataCallback listener;

    public MetadataLoader(MetadataCallback listener) {
        this.listener = listener;
    }

    private static TrackMetadata extractMetadata(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is used, and the array must have at least one entry. A null
        // first entry or any runtime failure while reading yields TrackMetadata.empty().
        if (fds[0] != null) {
            try {
                AssetFileDescriptor fd = fds[0];
                // The offset and length limit the retriever to the asset's slice of the underlying
                // file.
                retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                return readTags(retriever);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                try {
                    // The finally block releases the retriever on both the return path and the
                    // failure path.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return TrackMetadata.empty();
    }

    /** The tags of the retriever's data source; AudioFileLoader reads a remote file with it too. */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(7);
        String artist = retriever.extractMetadata(2);
        // When the value read for artist is null, key 13 is read in its place.
        if (artist == null) {
            artist = retriever.extractMetadata(13);
        }
        String album = retriever.extractMetadata(1);
        String year = retriever.extractMetadata(8);
        String duration = retriever.extractMetadata(9);
        String genre = retriever.extractMetadata(6);
        return new TrackInfoBuilder().setTitle(title).setArtist(artist).setAlbum(album).setYear(year).setDuration(duration).setGenre(genre).build();
    }

    @Override
    protected final void onCancelled() {
        // With the listener dropped on cancel, onPostExecute has no one to notify even if it still
        // runs.
        listener = null;
    }

    @Override
    protected final void onPostExecute(TrackMetadata track) {
        if (!isCancelled() && listener != null) {
            listener.onMetadataLoaded(track);
        }
    }

    @Override
    protected final TrackMetadata doInBackground(AssetFileDescriptor[] params) {
        return extractMetadata(params);
    }
}
