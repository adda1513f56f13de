package app.music.classic;

/** How the remote rows of a playlist are expanded. */
public enum ExpandMode {
    AUTOMATIC
}
