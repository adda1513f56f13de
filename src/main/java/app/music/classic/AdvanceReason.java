package app.music.classic;

/** Why the playlist moves on: MANUAL for the Next button, AUTOMATIC at the end of a track. */
public enum AdvanceReason {
    MANUAL, AUTOMATIC
}
