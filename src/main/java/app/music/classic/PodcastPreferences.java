package app.music.classic;

import android.content.Context;

/** The player type the screens ask for in onStart. Nothing stores another one. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
