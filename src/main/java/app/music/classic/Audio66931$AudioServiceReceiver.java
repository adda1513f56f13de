/*
 * Turns playback broadcasts from the audio service into updates of the activity's player controls.
 * Every broadcast is ignored unless the activity's playlist is the same playlist the service
 * holds, so news about another playlist leaves this screen unchanged. STATE_CHANGED carries a
 * PlayerState name and drives the play and pause buttons, the time blinker, the seek bar and a
 * list redraw. POSITION_CHANGED moves the seek bar and time label, and NOW_PLAYING_TEXT_CHANGED
 * and ERROR set the title line. The receiver works by writing straight into the activity's
 * package-visible fields and calling its setters.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio66931$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The activity whose fields this receiver reads and writes; the activity registers it in
     * onStart and unregisters it in onStop.
     */
    final Audio66931 activity;

    public Audio66931$AudioServiceReceiver(Audio66931 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Checked once up front; when false, every action below is dropped, error messages
        // included.
        final boolean playingNow = this.activity.isPlayingThisPlaylist();
        if (playingNow) {
            if ("azmah.music.classic.broadcast.STATE_CHANGED".equals(action)) { //$NON-NLS-1$
                String value = intent.getStringExtra("azmah.music.classic.extra.STATE"); //$NON-NLS-1$
                intent.getIntExtra("azmah.music.classic.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
                // valueOf throws IllegalArgumentException for a name that is not a PlayerState
                // constant and NullPointerException when the STATE extra is missing; neither is
                // caught here.
                PlayerState state = PlayerState.valueOf(value);

                switch (state) {
                case Paused:
                    // Paused shows the play button, because false is passed, and starts the time
                    // blinker; the other states stop it again.
                    this.activity.updatePlayPauseButtons(false);
                    if (this.activity.timeBlinker != null) {
                        this.activity.timeBlinker.start();
                    }
                    break;

                case Preparing:
                    // Preparing takes the title from the service's now-playing text. Passing true
                    // still shows pause only when the service plays this playlist, since
                    // updatePlayPauseButtons checks that again.
                    if (this.activity.audioService != null) {
                        this.activity.setTrackTitle(
                                this.activity.audioService.getNowPlayingText());
                    }
                    this.activity.updatePlayPauseButtons(true);
                    // After stopping the blinker the current time view is set VISIBLE, so it does
                    // not stay in whatever visibility the blinker last gave it.
                    if ((this.activity.timeBlinker != null)
                            && (this.activity.currentTimeView != null)) {
                        this.activity.timeBlinker.stop();
                        this.activity.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (this.activity.seekBar != null) {
                        this.activity.seekBar.setProgress(0);
                    }
                    this.activity.setCurrentTime("0:00"); //$NON-NLS-1$
                    break;

                case Stopped:
                    // Stopped is the only state that looks the seek bar up again when the cached
                    // reference is null, which onStop leaves behind.
                    if (this.activity.seekBar == null) {
                        this.activity.seekBar = (SeekBar) this.activity.findViewById(R.id.seekbar);
                    }
                    if (this.activity.seekBar != null) {
                        this.activity.seekBar.setProgress(0);
                    }
                    this.activity.setCurrentTime("0:00"); //$NON-NLS-1$
                    this.activity.updatePlayPauseButtons(false);
                    if ((this.activity.timeBlinker != null) &&
                        (this.activity.currentTimeView != null)) {
                        this.activity.timeBlinker.stop();
                        this.activity.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // The title is cleared unless it is null or already shows the no_track text,
                    // so that placeholder stays visible after a stop.
                    if ((this.activity.statusText != null) &&
                        !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                        this.activity.setTrackTitle(""); //$NON-NLS-1$
                    }
                    break;

                case Playing:
                    this.activity.updateSeekBar();
                    this.activity.updatePlayPauseButtons(true);
                    if ((this.activity.timeBlinker != null) &&
                        (this.activity.currentTimeView != null)) {
                        this.activity.timeBlinker.stop();
                        this.activity.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                default:
                    break;
                }

                // The list is redrawn after any state change so rows can show the new state; the
                // cast throws ClassCastException if the adapter is not a BaseAdapter.
                BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("azmah.music.classic.broadcast.POSITION_CHANGED".equals(action)) { //$NON-NLS-1$
                // Without a seek bar the whole update is dropped, time label included. The
                // position is used both as bar progress and, through TimeFormatter, as the label,
                // in the same unit updateSeekBar uses for the bar's max.
                if (this.activity.seekBar != null) {
                    int seekValue = intent.getIntExtra("azmah.music.classic.extra.SEEK_POSITION", 0); //$NON-NLS-1$
                    this.activity.seekBar.setProgress(seekValue);
                    this.activity.setCurrentTime(TimeFormatter.format(seekValue));
                }
            } else if ("azmah.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) { //$NON-NLS-1$
                String text = intent.getStringExtra("azmah.music.classic.extra.NOW_PLAYING_TEXT"); //$NON-NLS-1$
                // Missing or empty text becomes the no_track string. Non-empty text is replaced by
                // "" when the service is stopped and the title shows something other than
                // no_track, matching the clearing done for the Stopped state.
                if ((text == null) || (text.length() == 0)) {
                    text = this.activity.getString(R.string.no_track);
                } else {
                    if ((this.activity.audioService != null) &&
                        (this.activity.audioService.getPlayerState() == PlayerState.Stopped) &&
                        (this.activity.statusText != null) &&
                        !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                this.activity.setTrackTitle(text);
            } else if ("azmah.music.classic.broadcast.ERROR".equals(action)) { //$NON-NLS-1$
                String errorText = intent.getStringExtra("azmah.music.classic.extra.ERROR_MESSAGE"); //$NON-NLS-1$
                // A missing error message leaves the current title as it is.
                if (errorText != null) {
                    this.activity.setTrackTitle(errorText);
                }
            }
        }
    }
}
