package app.music.classic;

/** The kind of player the screens ask for; STREAM is the only one. */
public enum PlayerType {
    STREAM
}
