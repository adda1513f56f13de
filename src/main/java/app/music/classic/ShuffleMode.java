package app.music.classic;

/** Play order of a playlist. */
public enum ShuffleMode {
    SEQUENTIAL, SHUFFLE
}
