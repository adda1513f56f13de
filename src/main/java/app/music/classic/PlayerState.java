package app.music.classic;

/** The player's state; it travels in broadcasts by name(), so the names must stay as they are. */
public enum PlayerState {
    Preparing, Stopped, Playing, Paused
}
