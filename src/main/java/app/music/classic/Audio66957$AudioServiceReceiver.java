/*
 * Turns broadcasts from the audio service into updates of the activity's controls: the play and
 * pause buttons, the seek bar, the current time, the track title and the list rows. Every
 * broadcast is dropped unless isPlayingPlaylist reports that the service holds the activity's own
 * list. STATE_CHANGED maps the state extra onto a PlayerState and changes the controls to match.
 * POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows
 * the error message as the title. The receiver reads and writes the activity's package-visible
 * fields directly and calls its static helpers, so the activity must be passed to the constructor.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receives notifications from the audio service.
 */
public class Audio66957$AudioServiceReceiver
    extends BroadcastReceiver
{
    /**
     * The activity.
     */
    final Audio66957 activity;

    /**
     * Creates a new instance of <code>AudioServiceReceiver</code>.
     */
    public Audio66957$AudioServiceReceiver(Audio66957 activity)
    {
        super();
        // The activity is the receiver's only state. onStart creates one receiver per activity and
        // registers it, and onStop unregisters it and drops the reference.
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // A broadcast about some other playlist is ignored as a whole, so the controls keep
        // showing this list's state instead of another list's.
        if(activity.isPlayingPlaylist())
        {
            if("azmah.music.classic.broadcast.STATE_CHANGED".equals(action))
            {
                String strState = intent.getStringExtra("azmah.music.classic.extra.STATE");
                intent.getIntExtra("azmah.music.classic.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact name of a PlayerState constant. An unknown name throws
                // IllegalArgumentException and a missing extra throws NullPointerException, so the
                // sender must always fill in the state extra.
                PlayerState state = PlayerState.valueOf(strState);

                switch(state)
                {
                    // Preparing means a new track is loading. The title is taken from the service
                    // when it exists, the pause button is shown, blinking stops, and the position
                    // goes back to 0 and "0:00" before any POSITION_CHANGED broadcast arrives.
                    case Preparing:
                        if(activity.audioService != null)
                        {
                            String message = activity.audioService.getNowPlayingText();
                            activity.setTrackTitle(message);
                        }

                        Audio66957.updateActivityPlayPauseButtons(activity, true);
                        Audio66957.stopBlinking(activity);

                        if(activity.seekBar != null)
                        {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        break;

                    // Paused shows the play button and starts the blinking of the current time
                    // through timeBlinker. Playing and Preparing stop that blinking again.
                    case Paused:
                        Audio66957.updateActivityPlayPauseButtons(activity, false);
                        Audio66957.startBlinking(activity);
                        break;

                    // Stopped resets the seek bar and the time and clears the title. The title is
                    // left alone when it already shows the no_track text, so that message stays on
                    // screen after a stop.
                    case Stopped:
                        Audio66957.resetSeekBar(activity);

                        Audio66957.updateActivityPlayPauseButtons(activity, false);
                        Audio66957.stopBlinking(activity);

                        if(activity.statusText != null
                           && !activity.statusText.equals(activity.getString(R.string.no_track)))
                        {
                            activity.setTrackTitle("");
                        }
                        break;

                    // updateSeekBar reloads the duration, the position and the total time from the
                    // service, and posts the periodic progress updater while the service reports
                    // that it is playing.
                    case Playing:
                        activity.updateSeekBar();
                        Audio66957.updateActivityPlayPauseButtons(activity, true);
                        Audio66957.stopBlinking(activity);
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every STATE_CHANGED, including states that the switch
                // ignores, so row decorations that depend on the player state stay current.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("azmah.music.classic.broadcast.POSITION_CHANGED".equals(action))
            {
                if(activity.seekBar != null)
                {
                    // The position goes straight into the seek bar, so it must use the same units
                    // as the maximum that updateSeekBar takes from getDuration. A missing extra
                    // counts as 0, which gives "0:00".
                    int intPosition = intent.getIntExtra("azmah.music.classic.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(intPosition);
                    activity.setCurrentTime(TimeFormatter.format(intPosition));
                }
            }
            else if("azmah.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String message = intent.getStringExtra("azmah.music.classic.extra.NOW_PLAYING_TEXT");

                // A null or empty text falls back to the no_track string, so the title never goes
                // blank from this broadcast alone.
                if(message == null || message.length() == 0)
                {
                    message = activity.getString(R.string.no_track);
                }
                else
                {
                    // While the service is stopped, a new non-empty text is turned into "" unless
                    // the title already shows no_track. This matches the Stopped case above, so a
                    // stopped player shows no leftover track name.
                    if(activity.audioService != null
                            && activity.audioService.getPlayerState() == PlayerState.Stopped
                            && activity.statusText != null
                            && !activity.statusText.equals(activity.getString(R.string.no_track)))
                    {
                        message = "";
                    }
                }

                activity.setTrackTitle(message);
            }
            else if(!"azmah.music.classic.broadcast.TRACK_CHANGED".equals(action)
                    && "azmah.music.classic.broadcast.ERROR".equals(action))
            {
                // A broadcast with no message leaves the current title as it is.
                String strError = intent.getStringExtra("azmah.music.classic.extra.ERROR_MESSAGE");
                if(strError != null)
                {
                    activity.setTrackTitle(strError);
                }
            }
        }
    }
}
