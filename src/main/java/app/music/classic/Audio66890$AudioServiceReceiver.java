/*
 * Turns broadcasts from the audio service into updates on the owning Audio66890 activity: the
 * title text, play and pause buttons, seek bar, elapsed time and its blinking. Every action is
 * ignored unless the activity shows the same playlist the service is playing. STATE_CHANGED picks
 * a branch by the PlayerState named in its extra and then redraws the list. POSITION_CHANGED moves
 * the seek bar, and NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio66890$AudioServiceReceiver extends BroadcastReceiver {
	final Audio66890 activity;
	
	public Audio66890$AudioServiceReceiver(Audio66890 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context arg0, Intent intent) {
		String action = intent.getAction();
		
		if(activity.isPlayingThisPlaylist()) {
			if("azmah.music.classic.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("azmah.music.classic.extra.STATE");
				intent.getIntExtra("azmah.music.classic.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws IllegalArgumentException for a name that is not a
				// PlayerState constant, and NullPointerException when the STATE extra is absent.
				PlayerState state = PlayerState.valueOf(stateName);
				switch(state) {
				case Preparing:
					if(activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					activity.stopTimeBlinking();
					if(activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}							
					activity.setTimeCurrent("0:00");
					break;
				case Stopped:
					activity.resetSeekBar();
					activity.updatePlayPauseButtons(false);
					activity.stopTimeBlinking();
					// The title is cleared only when it does not already read no_track, so that
					// message stays on screen after a stop.
					if((activity.statusText != null) &&
					   !activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");							
					}
					break;
				case Playing:
					Audio66890.isSeekBarRefreshNeeded();
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);
					activity.stopTimeBlinking();
					break;
				// Only Paused starts the time blinking; the other states stop it.
				case Paused:
					activity.updatePlayPauseButtons(false);
					activity.startTimeBlinking();
					break;
				default:
					break;
				}
				// Runs after every state so rows can redraw for the new state. The cast assumes
				// the list adapter is a BaseAdapter.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("azmah.music.classic.broadcast.POSITION_CHANGED".equals(action)) {
				// The time label is updated only together with the bar. Without a seek bar the
				// position is dropped.
				if(activity.seekBar != null) {
					int current = intent.getIntExtra("azmah.music.classic.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(current);
					activity.setTimeCurrent(TimeFormatter.format(current));
				} else {
					Audio66890.isPlaylistTaskEnabled();
				}
			} else if("azmah.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				Audio66890.isNowPlayingTextEnabled();
				String title = intent.getStringExtra("azmah.music.classic.extra.NOW_PLAYING_TEXT");
				// A missing or empty title falls back to no_track. A non-empty title is blanked
				// while the service is stopped, unless the title already reads no_track.
				if(title == null || title.length() == 0) {
					title = activity.getString(R.string.no_track);
				} else {
					if(activity.audioService != null) {
						PlayerState state = activity.audioService.getPlayerState();
						if(state == PlayerState.Stopped) {
							if((activity.statusText != null) &&
							   !activity.statusText.equals(activity.getString(R.string.no_track))) {
								title = "";
							}
						}
					}
				}
				activity.setTrackTitle(title);
				
			} else if("azmah.music.classic.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if("azmah.music.classic.broadcast.ERROR".equals(action)) {
				// A broadcast without a message leaves the current title unchanged.
				String message = intent.getStringExtra("azmah.music.classic.extra.ERROR_MESSAGE");
				if(message != null) {
					activity.setTrackTitle(message);
				}
			}
		}
	}
}
