package app.music.classic;

/** Owner type of TrackEntry; nothing else uses it. */
final class TrackList {
}
