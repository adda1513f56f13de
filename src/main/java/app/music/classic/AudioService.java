/*
 * Plays one playlist item at a time on a single reused MediaPlayer. Commands arrive either as
 * start intents in onStartCommand or as direct calls from bound screens. play, next and previous
 * move the shared Playlist's cursor, and start() then resets the player, sets an asset or URI
 * source and prepares it asynchronously. onPrepared, onCompletion and onError continue the chain:
 * start or park as paused, advance through the playlist, or fail. Every state change goes through
 * setState, which mirrors the state onto the playlist, enters the foreground when preparing begins
 * and broadcasts the state. setPlaylist has to come first, because play does nothing without a
 * list.
 */
package app.music.classic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Plays the items of the playlist the screens hand it through the binder, one at a time, and
 * tells them about it with broadcasts. The screens share the Playlist object with the service,
 * so its current index, shuffle order and player state are the ones they show.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener {

    static final String ACTION_START = "azmah.music.classic.audio.action.START";
    static final String ACTION_PLAY = "azmah.music.classic.audio.action.PLAY";
    static final String ACTION_PLAY_IF_PAUSED = "azmah.music.classic.audio.action.PLAY_IF_PAUSED";
    static final String ACTION_PAUSE = "azmah.music.classic.audio.action.PAUSE";
    static final String ACTION_STOP = "azmah.music.classic.audio.action.STOP";
    static final String ACTION_NEXT = "azmah.music.classic.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "azmah.music.classic.audio.action.PREVIOUS";

    static final String EXTRA_TRACK_INDEX = "azmah.music.classic.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "azmah.music.classic.extra.PLAYER_TYPE";
    static final String EXTRA_AUDIO_ITEM = "azmah.music.classic.extra.AUDIO_ITEM";
    static final String EXTRA_STATE = "azmah.music.classic.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "azmah.music.classic.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "azmah.music.classic.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "azmah.music.classic.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "azmah.music.classic.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "azmah.music.classic.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "azmah.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "azmah.music.classic.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "azmah.music.classic.broadcast.ERROR";

    /**
     * Used only from API 26 on, where a notification needs a channel; onCreate creates the
     * channel.
     */
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    private MediaPlayer player;
    /**
     * Assigned only in setState, so the playlist and the broadcasts always see the same value.
     */
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    /** The item last started; kept after stop so Play goes on with the same row. */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private RepeatMode repeatMode = RepeatMode.OFF;
    /** Paused by a short loss of audio focus: play again when focus comes back. */
    private boolean resumePending;
    /**
     * True for http and https uris, set in start(). isStreaming pairs it with the state because
     * the flag survives a stop.
     */
    private boolean streaming;
    /**
     * For a live stream, seeking is ignored and getDuration reports -1.
     */
    private boolean live;
    /**
     * Records a pause that was asked for during Preparing. onPrepared honours it instead of
     * starting playback.
     */
    private boolean pauseWhenPrepared;
    /**
     * A seek requested while preparing, or -1 for none. It is applied in onPrepared.
     */
    private int pendingSeek = -1;
    /**
     * Makes requestFocus and abandonFocus idempotent. It is true only after a granted request.
     */
    private boolean hasFocus;

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Screens bind with the START or PLAY intent; binding itself never acts on it.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a screen binds again after all
        // screens have unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent runs no command and does not call stopSelf.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                // A missing extra yields -1, which play turns into the first track.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                // Without an item extra, any paused track resumes. With one, the track resumes
                // only if the item matches the current one.
                AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
                // The item is an unparcelled copy, so it is compared by value.
                if (state == PlayerState.Paused && (item == null || AudioItem.isSameItem(item, currentItem))) {
                    resume();
                }
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    // MANUAL is passed so the playlist can treat a user skip differently from the
                    // end of a track.
                    playlist.next(AdvanceReason.MANUAL);
                    startOrMoveOnly();
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null) {
                    playlist.previous();
                    startOrMoveOnly();
                }
            }
            // START only binds; nothing to do.
            if (state == PlayerState.Stopped) {
                // stopSelf(startId) stops only if no newer start request has arrived, and a
                // service that screens still hold bound keeps running until they unbind.
                stopSelf(startId);
            }
        }
        // After the process is killed, the service is not recreated just to replay these commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the native player, then gives back focus and removes the notification.
        if (player != null) {
            player.release();
            player = null;
        }
        abandonFocus();
        stopForeground(true);
        super.onDestroy();
    }

    // ---- commands

    /** Plays the item at index; -1 (or another invalid index) means the first track. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // For example, index -1 or an index equal to size() becomes 0.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        // Tapping the row that is already active does not restart it: a paused item resumes, and a
        // playing or preparing one only re-broadcasts its state.
        if (state != PlayerState.Stopped && AudioItem.isSameItem(item, currentItem)) {
            if (state == PlayerState.Paused) {
                resume();
            } else {
                sendState();
            }
            return;
        }
        // The cursor is moved before start(), so sendTrackChanged reports the new index.
        playlist.setCurrentIndex(index);
        start(item);
    }

    /** After next/previous: a stopped player only moves the cursor, else the new item starts. */
    private void startOrMoveOnly() {
        // next or previous has already moved the cursor, and the broadcast lets the screens
        // highlight the new row.
        if (state == PlayerState.Stopped) {
            sendState();
        } else {
            start(playlist.getCurrentItem());
        }
    }

    private void start(AudioItem item) {
        // The player is created once, with its listeners and wake lock; later items only reset it.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
            // The partial wake lock keeps the CPU running during playback when the screen is off.
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        } else {
            // reset returns the player to its idle state, which setDataSource requires.
            player.reset();
        }
        currentItem = item;
        nowPlayingText = buildNowPlayingText(item);
        // Per-item flags are cleared so that a pause or seek aimed at the previous item does not
        // carry over.
        resumePending = false;
        pauseWhenPrepared = false;
        pendingSeek = -1;
        live = item.getType().isLiveStream();
        String uri = item.getUri();
        // Only the http and https prefixes count as streaming. A remote item with another scheme
        // is not marked as streaming.
        streaming = uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
        sendNowPlayingText();
        sendTrackChanged();
        // Preparing makes setState enter the foreground, and the notification uses the now-playing
        // text built just above.
        setState(PlayerState.Preparing);
        requestFocus();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            if (item.isAsset()) {
                String folder = playlist.getFolder();
                // For example, folder "jazz" and uri "a.mp3" open "jazz/a.mp3", while an empty or
                // null folder opens "a.mp3".
                String path = (folder != null && folder.length() > 0) ? folder + "/" + uri : uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The player keeps its own reference to the data, so the descriptor can be
                    // closed as soon as setDataSource returns.
                    afd.close();
                }
            } else {
                player.setDataSource(this, Uri.parse(uri));
            }
            // Returns at once; onPrepared or onError follows later on the player's callback
            // thread.
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure while opening the asset or setting the source ends the item the same way
            // as a player error.
            fail();
        }
    }

    /**
     * Each caller first checks for Paused, so the player already exists here.
     */
    private void resume() {
        requestFocus();
        player.start();
        setState(PlayerState.Playing);
    }

    private void pause() {
        // Pausing a stopped or already paused player does nothing. During Preparing, the pause is
        // deferred until the player is prepared.
        if (state == PlayerState.Playing) {
            player.pause();
            // Cleared so that a later focus gain does not undo a pause the user asked for.
            resumePending = false;
            abandonFocus();
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            pauseWhenPrepared = true;
        }
    }

    private void stop() {
        // Stopping twice does nothing. The player is reset, not released, so the next start can
        // reuse it.
        if (state != PlayerState.Stopped) {
            player.reset();
            abandonFocus();
            stopForeground(true);
            setState(PlayerState.Stopped);
            stopSelf();
        }
    }

    /** A source that cannot be opened or played: stopped first, then the error, so it stays shown. */
    private void fail() {
        if (player != null) {
            player.reset();
        }
        abandonFocus();
        stopForeground(true);
        setState(PlayerState.Stopped);
        Intent intent = broadcast(BROADCAST_ERROR);
        // nowPlayingText still holds the failed item's text, so the message names it.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, nowPlayingText));
        sendBroadcast(intent);
        stopSelf();
    }

    // ---- player callbacks

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A seek queued while preparing is applied before playback starts, except on a live
        // stream.
        if (pendingSeek >= 0 && !live) {
            mp.seekTo(pendingSeek);
            pendingSeek = -1;
        }
        // A pause asked for during preparing leaves the player prepared but silent and gives focus
        // back.
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            abandonFocus();
            setState(PlayerState.Paused);
        } else {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Repeat and shuffle are applied by the playlist; it reports whether there is a next item.
        if (playlist != null && playlist.next(AdvanceReason.AUTOMATIC)) {
            start(playlist.getCurrentItem());
        } else {
            // At the end of the list, as decided by the playlist, playback stops and the service
            // lets itself stop.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Tells the screens where the seek landed, so their seek bars match.
        Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
        sendBroadcast(intent);
    }

    @Override
    public void onAudioFocusChange(int change) {
        // Permanent loss: pause handles Playing and Preparing, resumePending is cleared so that no
        // later gain restarts playback, and abandonFocus also covers the Paused case.
        if (change == AudioManager.AUDIOFOCUS_LOSS) {
            pause();
            resumePending = false;
            abandonFocus();
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // Unlike pause(), focus is kept here, so the GAIN callback still arrives to resume
            // playback.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
                resumePending = true;
            }
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            if (player != null) {
                // Ducks to 20% volume; GAIN restores it to full.
                player.setVolume(0.2f, 0.2f);
            }
        } else if (change == AudioManager.AUDIOFOCUS_GAIN) {
            if (player != null) {
                player.setVolume(1f, 1f);
            }
            // Resumes only if the pause came from a short loss that no user command has cleared
            // since.
            if (resumePending && state == PlayerState.Paused) {
                resume();
            }
            resumePending = false;
        }
    }

    @SuppressWarnings("deprecation")
    private void requestFocus() {
        if (!hasFocus) {
            // A denied request leaves hasFocus false, so the next call asks again. Playback goes
            // on either way.
            hasFocus = ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

    @SuppressWarnings("deprecation")
    private void abandonFocus() {
        if (hasFocus) {
            ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
            hasFocus = false;
        }
    }

    // ---- state and broadcasts

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.setPlayerState(newState);
        }
        if (newState == PlayerState.Preparing) {
            // start() passes through Preparing for every item, so the notification is rebuilt with
            // each new track's text. Pause keeps the service in the foreground; only stop, fail
            // and onDestroy leave it.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        sendState();
    }

    private Notification buildNotification() {
        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_control_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true);
        // Without an owner class name, the notification opens nothing when tapped.
        String owner = playlist != null ? playlist.getOwnerClassName() : null;
        if (owner != null) {
            // Opens the screen that owns the playlist.
            Intent intent = new Intent().setClassName(this, owner).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        }
        return builder.build();
    }

    private Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Restricting the broadcast to this package keeps other apps from receiving it.
        intent.setPackage(getPackageName());
        return intent;
    }

    private void sendState() {
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        // This service always reports player type 0.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        sendBroadcast(intent);
    }

    private void sendTrackChanged() {
        Intent intent = broadcast(BROADCAST_TRACK_CHANGED);
        // Each path into start() checks for a playlist first, so the list is non-null here.
        intent.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        sendBroadcast(intent);
    }

    /** "title (artist, album, year)" leaving out blank parts; the uri when there is no title. */
    static String buildNowPlayingText(AudioItem item) {
        if (item == null) {
            return "";
        }
        String title = item.getTitle();
        if (title == null || title.length() == 0) {
            return item.getUri() != null ? item.getUri() : "";
        }
        StringBuilder details = new StringBuilder();
        // For example, title "Song" with artist "", album "LP" and year "1999" gives "Song (LP,
        // 1999)". With every part blank, the result is just "Song".
        for (String part : new String[] { item.getArtist(), item.getAlbum(), item.getYear() }) {
            if (part != null && part.length() > 0) {
                if (details.length() > 0) {
                    details.append(", ");
                }
                details.append(part);
            }
        }
        return details.length() > 0 ? title + " (" + details + ")" : title;
    }

    // ---- what the screens call

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Shares the screen's playlist object; null is ignored so a playing list is never dropped. */
    public void setPlaylist(Playlist p) {
        if (p != null) {
            playlist = p;
        }
    }

    /**
     * Takes the repeat mode of the list just set, puts the player state on it, and while playing
     * moves its cursor onto the playing item when the list has it.
     */
    public void refreshPlaylist() {
        if (playlist == null) {
            return;
        }
        // For example, if the service is playing an item that the new list holds at index 4 while
        // the list's cursor is at 0, the cursor moves to 4. The uri lookup catches a matching
        // track whose other fields differ.
        repeatMode = playlist.getRepeatMode();
        playlist.setPlayerState(state);
        if (currentItem != null && state != PlayerState.Stopped
                && !AudioItem.isSameItem(playlist.getCurrentItem(), currentItem)) {
            int index = playlist.indexOf(currentItem);
            if (index == -1) {
                index = playlist.indexOfUri(currentItem.getUri());
            }
            if (index != -1) {
                playlist.setCurrentIndex(index);
            }
        }
    }

    /** The screens clear it before each user command, so a paused track stays paused. */
    public void setResumePending(boolean pending) {
        resumePending = pending;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** In ms; -1 when nothing is prepared or the item is a live stream. */
    public int getDuration() {
        // Reading the duration only when prepared keeps calls off a player that is idle or still
        // preparing.
        return (isPrepared() && !live) ? player.getDuration() : -1;
    }

    /** In ms; -1 when nothing is prepared. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Preparing counts as playing, as the screens' buttons do. */
    public boolean isPlaying() {
        return state == PlayerState.Playing || state == PlayerState.Preparing;
    }

    public boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public boolean isIdle() {
        return state == PlayerState.Stopped;
    }

    public boolean isActive() {
        return state != PlayerState.Stopped;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /** Playing or paused from a network URL. */
    public boolean isStreaming() {
        // The streaming flag is not cleared on stop, so the state check hides it once the service
        // has stopped.
        return state != PlayerState.Stopped && streaming;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    /** The service's list may belong to another screen, so it gets the mode too. */
    public void setRepeatMode(RepeatMode mode) {
        // Kept here too, so getRepeatMode still answers when no list is set.
        repeatMode = mode;
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
    }

    public ShuffleMode getShuffleMode() {
        // Without a list, the mode is reported as SEQUENTIAL.
        return playlist != null ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
    }

    /** In ms; while preparing it is applied once prepared, when stopped it does nothing. */
    public void seekTo(int ms) {
        // On a live stream the seek is dropped. A seek stored while preparing a live item is also
        // skipped in onPrepared.
        if (isPrepared() && !live) {
            player.seekTo(ms);
        } else if (state == PlayerState.Preparing) {
            pendingSeek = ms;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }
}
