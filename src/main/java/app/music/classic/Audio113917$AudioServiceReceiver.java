/*
 * Turns playback-service broadcasts into updates on the owning Audio113917 screen. Player-state
 * changes switch the play and pause buttons, the seek bar and the blinking time, and position
 * broadcasts move the seek bar. Now-playing text and error broadcasts set the track title. The
 * activity registers one instance in onStart and unregisters it in onStop, so updates arrive only
 * while the screen is started. A broadcast is acted on only while the service is playing the
 * activity's own playlist.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio113917$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Set once by the constructor; every handler reads and writes the activity's package-private
     * fields through it.
     */
    final Audio113917 activity;

    public Audio113917$AudioServiceReceiver(Audio113917 audio113917) {
        this.activity = audio113917;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Checked first so that another playlist's playback cannot drive this screen.
        // isPlayingThisPlaylist is false while the service is not connected or the activity has no
        // playlist.
        if (this.activity.isPlayingThisPlaylist()) {
            if ("azmah.music.classic.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("azmah.music.classic.extra.STATE");
                intent.getIntExtra("azmah.music.classic.extra.PLAYER_TYPE", 0);
                // valueOf needs an exact PlayerState name. A missing state extra throws
                // NullPointerException, and an unknown name throws IllegalArgumentException.
                switch (PlayerState.valueOf(state)) {
                    // A new track is starting: show its title, show the pause button, and restart
                    // the seek bar and current time from zero.
                    case Preparing:
                        if (this.activity.audioService != null) {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }
                        this.activity.updatePlayPauseButtons(true);
                        this.activity.stopTimeBlinking();
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        this.activity.resetSeekBar();
                        this.activity.updatePlayPauseButtons(false);
                        this.activity.stopTimeBlinking();
                        // The title is blanked only when it shows something other than the
                        // no_track text, so that message stays on screen after a stop.
                        if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            this.activity.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        this.activity.updateSeekBar();
                        this.activity.updatePlayPauseButtons(true);
                        this.activity.stopTimeBlinking();
                        break;
                    // The paused time keeps blinking until a later Preparing, Stopped or Playing
                    // broadcast stops it.
                    case Paused:
                        this.activity.updatePlayPauseButtons(false);
                        this.activity.startTimeBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so its rows follow the player.
                BaseAdapter baseAdapter = (BaseAdapter) this.activity.getListAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            } else if ("azmah.music.classic.broadcast.POSITION_CHANGED".equals(action)) {
                if (this.activity.seekBar != null) {
                    // The same number is used as seek bar progress and, formatted, as the current
                    // time; a missing extra gives 0.
                    int intExtra = intent.getIntExtra("azmah.music.classic.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(intExtra);
                    this.activity.setCurrentTime(TimeFormatter.format(intExtra));
                }
            } else if ("azmah.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("azmah.music.classic.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // If the service has already stopped, the incoming text is replaced by "",
                    // matching the Stopped case. When the title currently shows no_track, the text
                    // is shown as it is.
                    if (this.activity.audioService != null && this.activity.audioService.getPlayerState() == PlayerState.Stopped
                            && this.activity.statusText != null
                            && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    // A missing or empty text shows the no_track string.
                    nowPlayingText = this.activity.getString(R.string.no_track);
                }
                this.activity.setTrackTitle(nowPlayingText);
            } else if (!"azmah.music.classic.broadcast.TRACK_CHANGED".equals(action)
                    && "azmah.music.classic.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED passes the first test and so gets no handling; only ERROR reaches
                // here, and its message replaces the title when present.
                String stringExtra = intent.getStringExtra("azmah.music.classic.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    this.activity.setTrackTitle(stringExtra);
                }
            }
        }
    }
}
