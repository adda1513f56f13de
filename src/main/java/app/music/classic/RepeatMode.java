package app.music.classic;

/** OFF stops at the end of the list, ONE_TRACK repeats the track, ALL_TRACKS wraps. */
public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
