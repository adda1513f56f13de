package app.music.classic;

/** State of a PlaylistStore or PlaylistExpander. */
public enum TaskState {
    PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
