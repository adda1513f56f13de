package app.music.classic;

import android.os.AsyncTask;

/** Type of the screens' pending-loader field; it is only ever cancelled. */
public abstract class PlaylistLoader extends AsyncTask<Void, Void, Playlist> {
}
