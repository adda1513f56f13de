/*
 * Each table maps an enum constant's ordinal to a 1-based case number. For example,
 * PlayerState.Paused maps to 4 and ShuffleMode.SHUFFLE maps to 2. Unassigned entries stay 0. Every
 * assignment has its own try, so a constant missing from the enum at run time raises
 * NoSuchFieldError that leaves only that entry at 0 instead of failing class initialization.
 */
package app.music.classic;

// Ordinal lookup tables used by switch statements over the player enums.
final class SwitchMaps
{
  static final int[] playbackOrder = new int[ShuffleMode.values().length];
  static final int[] playlistStatus;
  static final int[] playerState;
  static final int[] repeatMode;

  static
  {
    try {
      playbackOrder[ShuffleMode.SEQUENTIAL.ordinal()] = 1;
    } catch (NoSuchFieldError ignored) {
    }
    try {
      playbackOrder[ShuffleMode.SHUFFLE.ordinal()] = 2;
    } catch (NoSuchFieldError ignored) {
    }
    // Each array is sized from values().length before any entry is written, so every ordinal has a
    // slot.
    playlistStatus = new int[PlaylistStatus.values().length];
    try {
      playlistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
    } catch (NoSuchFieldError ignored) {
    }
    try {
      playlistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
    } catch (NoSuchFieldError ignored) {
    }
    try {
      playlistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
    } catch (NoSuchFieldError ignored) {
    }
    playerState = new int[PlayerState.values().length];
    try {
      playerState[PlayerState.Preparing.ordinal()] = 1;
    } catch (NoSuchFieldError ignored) {
    }
    try {
      playerState[PlayerState.Stopped.ordinal()] = 2;
    } catch (NoSuchFieldError ignored) {
    }
    try {
      playerState[PlayerState.Playing.ordinal()] = 3;
    } catch (NoSuchFieldError ignored) {
    }
    try {
      playerState[PlayerState.Paused.ordinal()] = 4;
    } catch (NoSuchFieldError ignored) {
    }
    repeatMode = new int[RepeatMode.values().length];
    try {
      repeatMode[RepeatMode.OFF.ordinal()] = 1;
    } catch (NoSuchFieldError ignored) {
    }
    try {
      repeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
    } catch (NoSuchFieldError ignored) {
    }
    try {
      repeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
    } catch (NoSuchFieldError ignored) {
    }
  }
}
