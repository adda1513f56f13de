/*
 * Unit tests for the navigation and lookup rules of Playlist, each on playlists built fresh
 * through PlaylistExpander so that no state passes between tests. The first test walks the current
 * index through next and previous under each repeat mode, with automatic and manual advances. The
 * second checks that shuffling reorders play without moving the current item or the display order.
 * The third covers the index bounds, the lookups by item and URI, and the id-based same-playlist
 * check as opposed to identity.
 */
package app.music.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the playlist jobs rest on: navigation, index checks, the same-playlist test. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(String id, int n) {
        String[] files = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = "asset";
        }
        return new PlaylistExpander(id, id).addTracks(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist("p", 3);
        assertTrue(p.next(AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex()); // from none to the first
        p.previous();
        assertEquals(0, p.getCurrentIndex()); // OFF: stays at the first
        p.setCurrentIndex(2);
        // With repeat off, an automatic advance from the last index returns false and leaves the
        // index at 2, while the manual advance below wraps to 0.
        assertFalse(p.next(AdvanceReason.AUTOMATIC)); // OFF: the end of the list stops
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(AdvanceReason.MANUAL)); // the Next button wraps
        assertEquals(0, p.getCurrentIndex());

        p.setRepeatMode(RepeatMode.ONE_TRACK);
        assertTrue(p.next(AdvanceReason.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex()); // the track repeats
        p.next(AdvanceReason.MANUAL);
        assertEquals(1, p.getCurrentIndex());

        p.setRepeatMode(RepeatMode.ALL_TRACKS);
        p.setCurrentIndex(2);
        assertTrue(p.next(AdvanceReason.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex()); // wraps back to the last
    }

    @Test
    public void shuffleChangesThePlayOrderOnly() {
        Playlist p = playlist("p", 8);
        Playlist copy = playlist("p", 8);
        p.setCurrentIndex(3);
        AudioItem current = p.getCurrentItem();
        p.setShuffleMode(ShuffleMode.SHUFFLE);
        // A shuffle can by chance give the same order back, so it is retried up to ten times
        // before the order is required to differ.
        for (int tries = 0; p.hasSameOrder(copy) && tries < 10; tries++) {
            p.shuffle();
        }
        assertFalse(p.hasSameOrder(copy));
        assertEquals(current, p.getCurrentItem());
        assertEquals("track0.wav", p.getItem(0).getUri()); // display order unchanged

        // Next in shuffled order visits every track once before wrapping.
        Set<Integer> seen = new HashSet<Integer>();
        // Resetting to -1 means no current item, so the first of these eight automatic advances
        // starts the shuffled order; eight distinct indices prove each track came up once, and the
        // ninth advance returns false because repeat is OFF.
        p.setCurrentIndex(-1);
        for (int i = 0; i < 8; i++) {
            p.next(AdvanceReason.AUTOMATIC);
            seen.add(p.getCurrentIndex());
        }
        assertEquals(8, seen.size());
        assertFalse(p.next(AdvanceReason.AUTOMATIC));

        p.setShuffleMode(ShuffleMode.SEQUENTIAL);
        // Turning shuffle off must restore the order of an unshuffled playlist with the same
        // tracks.
        assertTrue(p.hasSameOrder(copy));
    }

    @Test
    public void indexChecksAndTheSamePlaylistTest() {
        Playlist p = playlist("Audio1/playlist", 3);
        assertFalse(p.isValidIndex(-1));
        assertTrue(p.isValidIndex(2));
        assertFalse(p.isValidIndex(3));
        assertNull(p.getItem(3));
        assertNull(p.getItemUri(-1));
        assertNull(p.getCurrentItem());
        // indexOf matches by value, so a separately built item with the same fields is found at 1,
        // and the empty item matches no row (-1).
        assertEquals(1, p.indexOf(new AudioItem("track1.wav", "track1.wav", "track1.wav", AudioSource.ASSET)));
        assertEquals(2, p.indexOfUri("track2.wav"));
        assertEquals(-1, p.indexOfUri("other.wav"));
        assertEquals(-1, p.indexOf(AudioItem.empty()));

        // Same playlist by id, so a reloaded copy still counts; identity is a separate test.
        Playlist reloaded = playlist("Audio1/playlist", 3);
        // reloaded is built separately with the same id, so the id check passes while the identity
        // check fails; a different id or null gives false.
        assertTrue(p.isSamePlaylist(reloaded));
        assertFalse(p.isSameInstance(reloaded));
        assertFalse(p.isSamePlaylist(playlist("Audio2/playlist", 3)));
        assertFalse(p.isSamePlaylist(null));
    }
}
