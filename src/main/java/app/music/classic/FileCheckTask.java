package app.music.classic;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a cached file off the UI thread and hands the outcome to its callback. */
final class FileCheckTask extends AsyncTask<String, Void, Boolean> {
    private final FileCheckCallback callback;

    FileCheckTask(FileCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onFileChecked(deleted);
    }
}
