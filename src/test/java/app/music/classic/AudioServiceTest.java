/*
 * Tests the audio playback service under Robolectric by binding to it, handing it a three-track
 * playlist and sending it play, pause, stop, next and previous intents straight through
 * onStartCommand. Every shadow media player reports the same duration and preparation delay, so
 * advancing the main looper by those amounts drives preparation and end of track in a fixed order.
 * The receiver registered in setUp turns each state and error broadcast into a string. Each test
 * compares those strings with the expected sequence, then checks the row and state kept on the
 * playlist.
 */
package app.music.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Drives AudioService the way a screen does: binder, setPlaylist, refreshPlaylist, intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every track reports this length in milliseconds, so idling this long after Playing reaches
     * the end of the track.
     */
    static final int DURATION = 1000;
    /**
     * Preparation delay in milliseconds; idling this long after PLAY lets the prepared callback
     * fire, which turns Preparing into Playing.
     */
    static final int DELAY = 10;
    /**
     * Source of the third track, and the key the error test uses to make the shadow player refuse
     * that URI.
     */
    static final String REMOTE = "http://localhost:8000/track3.wav";

    Application app;
    AudioService service;
    Playlist playlist;
    /** "State" or "State text duration" for each STATE_CHANGED, "ERROR message" for ERROR, in order. */
    final List<String> events = new ArrayList<String>();
    /**
     * Shadows of the players in the order they were created, so a test can raise an error on the
     * first one.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
    /**
     * Raised once per intent, so each onStartCommand call gets a fresh start id.
     */
    int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Any data source gets the same media info, which is what makes the timings in the tests
        // predictable.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION, DELAY));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        Intent start = new Intent("azmah.music.classic.audio.action.START", null, app, AudioService.class);
        // The instance is fetched through its binder, as a bound screen would get it, and all
        // calls in the tests go to it.
        service = (AudioService) ((ServiceBinder) created.onBind(start)).getService();
        IntentFilter filter = new IntentFilter("azmah.music.classic.broadcast.STATE_CHANGED");
        filter.addAction("azmah.music.classic.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Error broadcasts become "ERROR message" and return early, since they carry no
                // state extra to parse.
                if (intent.getAction().endsWith("ERROR")) {
                    events.add("ERROR " + intent.getStringExtra("azmah.music.classic.extra.ERROR_MESSAGE"));
                    return;
                }
                // What the screens' receivers read on Preparing and Playing.
                PlayerState state = PlayerState.valueOf(intent.getStringExtra("azmah.music.classic.extra.STATE"));
                // For example, preparing the track at index 1 records "Preparing Second", and
                // reaching Playing records "Playing 1000", since every track reports DURATION.
                events.add(state == PlayerState.Preparing ? state + " " + service.getNowPlayingText()
                        : state == PlayerState.Playing ? state + " " + service.getDuration() : state.name());
            }
        }, filter);
        // Two asset rows and one URL row, with sequential order and repeat off, so play order
        // matches index order until a test changes the modes.
        playlist = new Playlist("Audio66821/playlist_483263_499528_66821", null, Arrays.asList(
                new AudioItem("track1.wav", "First", "", AudioSource.ASSET),
                new AudioItem("track2.wav", "Second", "", AudioSource.ASSET),
                new AudioItem(REMOTE, "Third", "", AudioSource.URL)),
                ExpandMode.AUTOMATIC, ShuffleMode.SEQUENTIAL, RepeatMode.OFF, "app.music.classic.Audio66821");
    }

    /** As playTrack: hand over the list, then PLAY with the index. */
    void play(int index) {
        // The tests read the row and state back from this same playlist object after the service
        // has acted on it.
        service.setPlaylist(playlist);
        service.refreshPlaylist();
        service.setResumePending(false);
        Intent intent = new Intent(service.getPlayAction(), null, app, service.getClass());
        intent.putExtra("azmah.music.classic.extra.TRACK_INDEX", index);
        send(intent);
    }

    void send(String action) {
        send(new Intent(action, null, app, service.getClass()));
    }

    void send(Intent intent) {
        // After the command, idle(0) runs whatever is already due on the main looper, such as
        // queued broadcasts, without moving the clock.
        service.onStartCommand(intent, 0, ++startId);
        idle(0);
    }

    void idle(int ms) {
        // Moves the paused main looper's clock forward and runs the tasks that fall due in that
        // span, such as the prepared callback after DELAY.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The events so far, then forgets them. */
    List<String> events() {
        // The copy is taken before clearing, so the list handed back is not emptied with the
        // field.
        List<String> copy = new ArrayList<String>(events);
        events.clear();
        return copy;
    }

    @Test
    public void playReportsPlayingWithItsDuration() {
        play(1);
        // DELAY is just enough for the prepared callback, so the state reaches Playing.
        idle(DELAY);
        assertEquals(Arrays.asList("Preparing Second", "Playing " + DURATION), events());
        assertTrue(service.isPlaying());
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        assertEquals(PlayerState.Playing, playlist.getPlayerState());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void pauseThenPlayResumesWhereItWas() {
        play(0);
        // About 300 ms of playback after preparing, which sets the lower bound checked at the end.
        idle(DELAY + 300);
        send(service.getPauseAction());
        int position = service.getCurrentPosition();
        idle(500);
        // While paused, the position must not move even though 500 ms pass.
        assertEquals(position, service.getCurrentPosition());
        // PLAY of the paused row resumes instead of restarting, so no second Preparing is recorded
        // and the position keeps its 300 ms.
        play(playlist.getCurrentIndex());
        assertEquals(Arrays.asList("Preparing First", "Playing " + DURATION, "Paused", "Playing " + DURATION), events());
        assertTrue(service.getCurrentPosition() >= 300);
    }

    @Test
    public void stopReportsStoppedAndKeepsTheRow() {
        play(1);
        idle(DELAY);
        // Drops the play events, so only what the stop broadcasts is checked.
        events();
        send(service.getStopAction());
        assertEquals(Arrays.asList("Stopped"), events());
        assertFalse(service.isPrepared());
        assertEquals(-1, service.getDuration());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(PlayerState.Stopped, playlist.getPlayerState());
    }

    /** Index now playing after each of the given actions. */
    List<Integer> walk(String... actions) {
        List<Integer> indexes = new ArrayList<Integer>();
        for (String action : actions) {
            send(action);
            idle(DELAY);
            // Each step must reach Playing within one preparation delay.
            assertEquals(PlayerState.Playing, service.getPlayerState());
            indexes.add(playlist.indexOf(service.getCurrentItem()));
        }
        return indexes;
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        String next = service.getNextAction();
        String prev = service.getPreviousAction();
        play(0);
        idle(DELAY);
        // Off: the buttons wrap forward, not back.
        assertEquals(Arrays.asList(1, 2, 0, 0), walk(next, next, next, prev));
        // One track: the buttons still move.
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        // From 0, next gives 1, previous gives 0, and a second previous stays on 0.
        assertEquals(Arrays.asList(1, 0, 0), walk(next, prev, prev));
        // All tracks: back from the first goes to the last.
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        // From 0, previous jumps to the last row, 2, and next from 2 wraps back to 0.
        assertEquals(Arrays.asList(2, 0), walk(prev, next));
        // Shuffle: a screen sets the mode on the service's list and reshuffles it.
        service.getPlaylist().setShuffleMode(ShuffleMode.SHUFFLE);
        // Reshuffles until the order differs from index order, so the walk can only pass by
        // following the shuffled order.
        do {
            service.getPlaylist().shuffle();
        } while (playlist.order.equals(Arrays.asList(0, 1, 2)));
        List<Integer> visited = walk(next, next, next);
        // The first two visited rows must be the ones that follow the third cyclically in the
        // order; for example, order [2,0,1] and visited [0,1,2] put 2 at p=0, so the expected list
        // is order[1], order[2], 2.
        int p = playlist.order.indexOf(visited.get(2));
        assertEquals(Arrays.asList(playlist.order.get((p + 1) % 3), playlist.order.get((p + 2) % 3), visited.get(2)), visited);
        assertEquals(Arrays.asList(visited.get(1)), walk(prev));
    }

    @Test
    public void theEndOfTheLastTrackWithRepeatOffStops() {
        play(2);
        // The track prepares and then ends, and with repeat off the last row ends in Stopped while
        // the row stays at 2.
        idle(DELAY + DURATION);
        assertEquals(Arrays.asList("Preparing Third", "Playing " + DURATION, "Stopped"), events());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void aTrackThatFailsToPrepareReportsAnError() {
        play(1);
        // Raises MEDIA_ERROR_UNKNOWN with extra MEDIA_ERROR_IO on the first player before its
        // preparation delay has passed.
        players.get(0).invokeErrorListener(1, -1004);
        idle(DELAY);
        // Stopped comes first, so the screens' Stopped handler doesn't blank the error.
        assertEquals(Arrays.asList("Preparing Second", "Stopped", "ERROR Unable to play Second"), events());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void commandRules() {
        // No playlist yet: PLAY does nothing.
        send(new Intent(service.getPlayAction(), null, app, service.getClass()));
        // With no playlist handed over yet, nothing is broadcast.
        assertEquals(new ArrayList<String>(), events());
        // -1 is the first track; PLAY of the track already playing only repeats the state.
        play(-1);
        idle(DELAY);
        play(0);
        assertEquals(Arrays.asList("Preparing First", "Playing " + DURATION, "Playing " + DURATION), events());
        // PLAY_IF_PAUSED resumes only the item it names (a parcelled copy) or any with none.
        send(service.getPauseAction());
        Intent other = new Intent("azmah.music.classic.audio.action.PLAY_IF_PAUSED", null, app, AudioService.class);
        other.putExtra("azmah.music.classic.extra.AUDIO_ITEM", playlist.getItem(1));
        // This item differs from the paused one, so the service must stay paused.
        send(other);
        assertEquals(PlayerState.Paused, service.getPlayerState());
        Intent same = new Intent(other);
        // A separate but equal item resumes, which shows the match is made by value and not by
        // identity.
        same.putExtra("azmah.music.classic.extra.AUDIO_ITEM",
                new AudioItem("track1.wav", "First", "", AudioSource.ASSET));
        send(same);
        assertEquals(PlayerState.Playing, service.getPlayerState());
        // Stopped: next and previous only move the row and say Stopped again.
        send(service.getStopAction());
        events();
        send(service.getNextAction());
        assertEquals(Arrays.asList("Stopped"), events());
        // The row moves from 0 to 1 while the state stays Stopped.
        assertEquals(1, playlist.getCurrentIndex());
        // Pause while preparing holds the track paused once prepared.
        play(2);
        // The pause arrives before the preparation delay ends, so the track is reported as Paused
        // once prepared, and never as Playing.
        send(service.getPauseAction());
        idle(DELAY);
        assertEquals(Arrays.asList("Preparing Third", "Paused"), events());
    }

    @Test
    public void endOfTrackRules() {
        // Off, not the last: the next track starts.
        play(0);
        // First prepares and ends, then Second prepares.
        idle(DELAY + DURATION + DELAY);
        // One track: the same track again.
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        // With one-track repeat, Second ends and prepares again.
        idle(DURATION + DELAY);
        // All tracks: from the last back to the first.
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        play(2);
        // With all-tracks repeat, the last row ends and play goes back to First.
        idle(DELAY + DURATION + DELAY);
        String playing = "Playing " + DURATION;
        assertEquals(Arrays.asList("Preparing First", playing, "Preparing Second", playing, "Preparing Second", playing,
                "Preparing Third", playing, "Preparing First", playing), events());
    }

    @Test
    public void sourcesThatCannotBeOpenedReportAnError() throws Exception {
        // A missing asset and a URL the player refuses both stop with an error, without advancing.
        playlist.items.set(0, new AudioItem("missing.wav", "Missing", "", AudioSource.ASSET));
        // The shadow player throws this exception when the remote URI is set as its source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, android.net.Uri.parse(REMOTE)),
                new IOException("refused"));
        // Each failure shows at once under idle(0), without advancing the clock, and neither one
        // moves on to another row.
        play(0);
        play(2);
        assertEquals(Arrays.asList("Preparing Missing", "Stopped", "ERROR Unable to play Missing",
                "Preparing Third", "Stopped", "ERROR Unable to play Third"), events());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isIdle());
    }
}
