/*
 * Turns broadcasts from the audio service into changes on the owning Audio66954 activity by
 * reaching directly into its fields (seek bar, time views, blinker, audio service) and calling its
 * update helpers. Each broadcast is dropped unless the activity's playlist is the one the service
 * is playing. State changes set the play/pause buttons, the time display and the blinker, then
 * redraw the list. Position changes move the seek bar and current time. Text changes set the track
 * title, and error broadcasts put their message in the title.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio66954$AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * A strong reference to the activity.
	 */
	final Audio66954 activity;
	
	/**
	 * Constructs an instance of the receiver class with a strong reference
	 * to a {@link Audio66954} activity.
	 * @param activity
	 */
	public Audio66954$AudioServiceReceiver(Audio66954 activity) {
		super();
		this.activity = activity;
	}
	
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    boolean playingCurrentPlaylist = activity.isPlayingThisPlaylist();
    // Only broadcasts about this activity's playlist update the UI
    if ( playingCurrentPlaylist ) {
      if ( "azmah.music.classic.broadcast.STATE_CHANGED".equals(action) ) {
        String stateName = intent.getStringExtra("azmah.music.classic.extra.STATE");
        intent.getIntExtra("azmah.music.classic.extra.PLAYER_TYPE", 0);
        // valueOf throws IllegalArgumentException for a name that is not a PlayerState constant
        // and NullPointerException when the extra is missing, so the sender must always supply a
        // valid state name.
        PlayerState state = PlayerState.valueOf(stateName);
        switch (state) {
        case Playing:
          activity.updateSeekBar();
          activity.updatePlayPauseButtons(true);
          // A playing track shows a steady current time, so the blinker is stopped and the time
          // view forced visible in case a blink left it hidden.
          if (activity.timeBlinker != null && activity.timeCurrentView != null) {
            activity.timeBlinker.stop();
            activity.timeCurrentView.setVisibility(View.VISIBLE);
          }
          break;
        case Preparing:
          if (activity.audioService != null) {
            activity.setTrackTitle( activity.audioService.getNowPlayingText() );
          }
          activity.updatePlayPauseButtons(true);
          if (activity.timeBlinker != null && activity.timeCurrentView != null) {
            activity.timeBlinker.stop();
            activity.timeCurrentView.setVisibility(View.VISIBLE);
          }
          // A track being prepared starts from the beginning, so the seek bar and the current time
          // are reset to zero.
          if (activity.seekBar != null) activity.seekBar.setProgress(0);
          activity.setCurrentTime("0:00");
          break;
        case Stopped:
          // onStop sets the activity's seekBar to null, so a Stopped broadcast looks the view up
          // again before resetting it.
          if (activity.seekBar == null) activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
          if (activity.seekBar != null) activity.seekBar.setProgress(0);
          activity.setCurrentTime("0:00");
          activity.updatePlayPauseButtons(false);
          if (activity.timeBlinker != null && activity.timeCurrentView != null) {
            activity.timeBlinker.stop();
            activity.timeCurrentView.setVisibility(View.VISIBLE);
          }
          // The title is cleared only when it differs from the no-track string, so that
          // placeholder stays on screen after a stop.
          if (activity.statusText != null && ! activity.statusText.equals( activity.getString(R.string.no_track) )) {
          	activity.setTrackTitle("");
          }
          break;
        case Paused:
          activity.updatePlayPauseButtons(false);
          // Pausing starts the blinker, which makes the current time blink until the next Playing,
          // Preparing or Stopped state stops it.
          if (activity.timeBlinker != null) activity.timeBlinker.start();
          break;
        default:
        }
        // The list is redrawn after every state change so that the rows show the new player state.
        BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ( "azmah.music.classic.broadcast.POSITION_CHANGED".equals(action) ) {
        if (activity.seekBar != null) {
          int seekPosition = intent.getIntExtra("azmah.music.classic.extra.SEEK_POSITION", 0);
          activity.seekBar.setProgress(seekPosition);
          activity.setCurrentTime( TimeFormatter.format( seekPosition ) );
        }
      } else if ( "azmah.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
        String temp = intent.getStringExtra("azmah.music.classic.extra.NOW_PLAYING_TEXT");
        // An empty or missing text becomes the no-track string. Non-empty text is replaced by ""
        // while the service is stopped and the title is not already the no-track string, which
        // keeps a stopped player from showing a stale title.
        if (temp == null || temp.length() == 0) {
          temp = activity.getString(R.string.no_track);
        } else if (activity.audioService != null && activity.audioService.getPlayerState() == PlayerState.Stopped && activity.statusText != null && ! activity.statusText.equals( activity.getString(R.string.no_track) )) {
        	temp = "";
        }
      	activity.setTrackTitle(temp);
      } else if ( ! "azmah.music.classic.broadcast.TRACK_CHANGED".equals(action) && "azmah.music.classic.broadcast.ERROR".equals(action) ) {
        String errorText = intent.getStringExtra("azmah.music.classic.extra.ERROR_MESSAGE");
        if (errorText != null) {
          activity.setTrackTitle(errorText);
        }
      }
    }
  }
}
