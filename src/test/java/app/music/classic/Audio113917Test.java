/*
 * Starts Audio113917 through AndroidHost so that its service binding reaches the real
 * AudioService. It then hands the service another screen's playlist and takes the screen through
 * stop and restart. The service must keep the other playlist, while the screen still holds its own
 * playlist, lists its three rows and reports that it is not playing.
 */
package app.music.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Audio113917's connection to AudioService, beyond what ScreenTest's jobs cover. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.ManagedDialogs.class)
public class Audio113917Test {

    /** Rebinding while the service is on another screen's list leaves both lists where they are. */
    @Test
    public void rebindKeepsTheServiceOnAnotherScreensList() throws Exception {
        AndroidHost host = new AndroidHost();
        ActivityController<Audio113917> controller = host.start(Audio113917.class.getName());
        // The id follows the same "AudioNNNN/playlist_…" shape as the screen's own, checked below,
        // but names Audio66821.
        Playlist other = new Playlist("Audio66821/playlist_483263_499528_66821", null, Arrays.asList(
                new AudioItem("track1.wav", "Other", "", AudioSource.ASSET)),
                ExpandMode.AUTOMATIC, ShuffleMode.SEQUENTIAL, RepeatMode.OFF, "app.music.classic.Audio66821");
        host.audioService.setPlaylist(other);
        host.audioService.refreshPlaylist();

        // A full stop-and-restart cycle ending in resume, which unbinds and binds the service
        // again.
        controller.pause().stop().restart().start().resume();
        // Delivers any service starts from the rebind and drains the main looper before the
        // asserts.
        host.settle();
        Audio113917 screen = controller.get();
        // assertSame: the service still holds this very object, not a copy or the screen's list.
        assertSame(other, host.audioService.getPlaylist());
        assertEquals("Audio113917/playlist_483263_499528_113917", screen.playlist.getId());
        // The adapter still shows the screen's own rows, not the single item of the other
        // playlist.
        assertEquals(3, screen.getListAdapter().getCount());
        assertFalse(screen.isPlayingThisPlaylist());
    }
}
