package app.music.classic;

/** A running track-info task, as the screens hold it: they only cancel it (AsyncTask provides cancel). */
public interface MetadataListener {
    boolean cancel(boolean mayInterruptIfRunning);
}
