/*
 * Turns audio service broadcasts into UI updates on the Audio66822 activity given to the
 * constructor. onReceive ignores a broadcast unless the service currently holds the activity's
 * playlist, then branches on the action. State changes switch the play and pause buttons, the seek
 * bar and the time blinking. Position changes move the seek bar and current time, now-playing text
 * changes set the title, and errors show their message as the title. It reads and writes the
 * activity's package-visible fields directly, and the activity registers it in onStart and
 * unregisters it in onStop, so callbacks only arrive in between.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/** Receives broadcasts from the audio service */
public class Audio66822$AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * Activity whose views, title and service reference this receiver updates; set once in the
     * constructor.
     */
    final Audio66822 activity;

    // ------------------------------------------------------------------
    
    public Audio66822$AudioServiceReceiver(Audio66822 activity)
    {
        super();
        this.activity = activity;
    }

    // ------------------------------------------------------------------
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        // Broadcasts that arrive while the service plays some other playlist are dropped, so this
        // screen's controls never show another playlist's progress.
        if (activity.isPlayingCurrentPlaylist())
        {
            if ("azmah.music.classic.broadcast.STATE_CHANGED".equals(action))
            {
                final String state = intent.getStringExtra("azmah.music.classic.extra.STATE");
                intent.getIntExtra("azmah.music.classic.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException if the extra is not a PlayerState
                // constant name, and NullPointerException if the extra is absent.
                final PlayerState playerState = PlayerState.valueOf(state);
                switch (playerState)
                {
                // Preparing: a new track is starting, so the pause button is shown, blinking stops
                // and both the bar and the current time go back to zero.
                case Preparing:
                    if (activity.audioService != null)
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    Audio66822.showPlayPauseButtons(activity, true);
                    Audio66822.stopTimeBlinking(activity);
                    if (activity.seekBar != null)
                        activity.seekBar.setProgress(0);
                    activity.setCurrentTime("0:00");
                    break;
                // Stopped: the position is reset and the title is cleared, unless it already shows
                // the no_track text, which is kept as the placeholder.
                case Stopped:
                    Audio66822.resetSeekBar(activity);
                    Audio66822.showPlayPauseButtons(activity, false);
                    Audio66822.stopTimeBlinking(activity);
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                        activity.setTrackTitle("");
                    break;
                // Playing: updateNowPlaying pulls duration, position and title from the service
                // before the pause button is shown.
                case Playing:
                    {
                        Audio66822.updatesOnPlay();
                        activity.updateNowPlaying();
                        Audio66822.showPlayPauseButtons(activity, true);
                        Audio66822.stopTimeBlinking(activity);
                    }
                    break;
                // Paused: the play button comes back and the current time starts blinking until a
                // Preparing, Playing or Stopped broadcast stops it.
                case Paused:
                    Audio66822.showPlayPauseButtons(activity, false);
                    Audio66822.startTimeBlinking(activity);
                    break;
                default:
                    break;
                }

                // Refresh the list to reflect the new state.
                final BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
                if (listAdapter != null)
                    listAdapter.notifyDataSetChanged();
            }
            else if ("azmah.music.classic.broadcast.POSITION_CHANGED".equals(action))
            {
                // A missing position extra reads as 0. seekBar is null after onStop until
                // updateNowPlaying looks it up again, and then the update is skipped.
                if (activity.seekBar != null)
                {
                    final int position = intent.getIntExtra("azmah.music.classic.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(Audio66822.formatTime(position));
                }
                else
                    Audio66822.reportsMissingSeekBar();
            }
            else if ("azmah.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty or missing text falls back to no_track. Otherwise, if the service is
                // stopped and the title is not already no_track, the text is blanked so a stopped
                // player does not show a stale track name.
                Audio66822.showsNowPlayingText();
                String text = intent.getStringExtra("azmah.music.classic.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = activity.getString(R.string.no_track);
                else
                {
                    if (activity.audioService != null && activity.audioService.getPlayerState() == PlayerState.Stopped
                            && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                        text = "";
                }
                activity.setTrackTitle(text);
            }
            else if (!"azmah.music.classic.broadcast.TRACK_CHANGED".equals(action)
                    && "azmah.music.classic.broadcast.ERROR".equals(action))
            {
                final String error = intent.getStringExtra("azmah.music.classic.extra.ERROR_MESSAGE");
                if (error != null)
                    activity.setTrackTitle(error);
            }
        }
    }
}
