/*
 * Turns the audio service's broadcasts into updates on the owning activity's playback controls. A
 * broadcast is dropped unless the activity's playlist is the one the service is playing, so a
 * service busy with another playlist never touches this screen. A state change sets the play/pause
 * buttons, the seek bar, the time text and blinking, then redraws the list. Position, text and
 * error broadcasts each update one widget.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio66978$AudioServiceReceiver extends BroadcastReceiver
{
  final Audio66978 activity;
  
  public Audio66978$AudioServiceReceiver(Audio66978 paramAudio66978)
  {
    activity = paramAudio66978;
  }
  
  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    String action = paramIntent.getAction();
    if (activity.isPlayingPlaylist())
    {
      if ("azmah.music.classic.broadcast.STATE_CHANGED".equals(action))
      {
        String state = paramIntent.getStringExtra("azmah.music.classic.extra.STATE");
        paramIntent.getIntExtra("azmah.music.classic.extra.PLAYER_TYPE", 0);
        // The state extra must hold the name of a PlayerState constant, because valueOf throws on
        // any other value, including null.
        switch (PlayerState.valueOf(state))
        {
        // A new track is starting, so the title comes from the service and the position and time
        // reset to zero with the time shown steadily.
        case Preparing: 
          if (activity.audioService != null) {
            activity.setTrackTitle(activity.audioService.getNowPlayingText());
          }
          activity.updatePlayButtons(true);
          activity.stopTimeBlinking();
          if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
          }
          activity.setCurrentTime("0:00");
          break;
        // The title is cleared only when the status shows something other than the no-track
        // string, so that placeholder survives a stop.
        case Stopped: 
          activity.resetSeekBar();
          activity.updatePlayButtons(false);
          activity.stopTimeBlinking();
          if ((activity.statusText != null) && (!activity.statusText.equals(activity.getString(R.string.no_track)))) {
            activity.setTrackTitle("");
          }
          break;
        // refreshSeekBar re-reads duration and position from the service and schedules the
        // once-a-second updater.
        case Playing: 
          activity.refreshSeekBar();
          activity.updatePlayButtons(true);
          activity.stopTimeBlinking();
          break;
        // A pause shows the play button and makes the current time blink.
        case Paused: 
          activity.updatePlayButtons(false);
          activity.startTimeBlinking();
          break;
        default: 
          break;
        }
        // Rows are redrawn after every state change, whichever branch ran.
        BaseAdapter localBaseAdapter = (BaseAdapter)activity.getListAdapter();
        if (localBaseAdapter != null) {
          localBaseAdapter.notifyDataSetChanged();
        }
      }
      else if ("azmah.music.classic.broadcast.POSITION_CHANGED".equals(action))
      {
        // The seek position extra drives both the bar and the time label and defaults to 0 when
        // absent.
        if (activity.seekBar != null)
        {
          int position = paramIntent.getIntExtra("azmah.music.classic.extra.SEEK_POSITION", 0);
          activity.seekBar.setProgress(position);
          activity.setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("azmah.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = paramIntent.getStringExtra("azmah.music.classic.extra.NOW_PLAYING_TEXT");
        // A missing or empty text falls back to the no-track string. A non-empty text is still
        // blanked while the service is stopped and the status shows something else, which matches
        // the Stopped branch above.
        if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
        {
          if ((activity.audioService != null) && (activity.audioService.getPlayerState() == PlayerState.Stopped) && (activity.statusText != null) && (!activity.statusText.equals(activity.getString(R.string.no_track)))) {
            nowPlayingText = "";
          }
        }
        else
        {
          nowPlayingText = activity.getString(R.string.no_track);
        }
        activity.setTrackTitle(nowPlayingText);
      }
      else if ((!"azmah.music.classic.broadcast.TRACK_CHANGED".equals(action)) && ("azmah.music.classic.broadcast.ERROR".equals(action)))
      {
        // Only an ERROR action reaches this branch, and TRACK_CHANGED gets no update. A missing
        // message leaves the title as it was.
        String errorMessage = paramIntent.getStringExtra("azmah.music.classic.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          activity.setTrackTitle(errorMessage);
        }
      }
    }
  }
}
