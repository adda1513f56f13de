/*
 * Turns audio service broadcasts into updates of the Audio66821 screen, reading and writing the
 * activity's package-visible fields (seek bar, time views, blinker, status text) directly. A
 * broadcast is ignored unless the activity's playlist is the one the service is playing. A state
 * change updates the controls for that state and then refreshes the list rows, while position,
 * now-playing text and error broadcasts each update one part of the screen. The activity registers
 * it in onStart and unregisters it in onStop, so it only runs while the activity is started.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio66821$AudioServiceReceiver extends BroadcastReceiver {

	final Audio66821 activity;

	public Audio66821$AudioServiceReceiver(Audio66821 activity) {

		this.activity = activity;

	}

	@Override
	public void onReceive(Context context, Intent intent) {

		final String action = intent.getAction();
		// Broadcasts about another playlist, or ones that arrive before the service is bound, are
		// dropped here.
		if (activity.isPlayingPlaylist()) {

			if ("azmah.music.classic.broadcast.STATE_CHANGED".equals(action)) {

				String state = intent.getStringExtra("azmah.music.classic.extra.STATE");
				intent.getIntExtra("azmah.music.classic.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlayerState constant; valueOf throws on null or any
				// other string.
				switch (PlayerState.valueOf(state)) {
				case Preparing:

					if (activity.audioService != null)
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					
					activity.updatePlayPauseButtons(true);

					// When playback is preparing or running, the blinker started in the Paused
					// case is stopped and the current time view is made visible again.
					if (activity.timeBlinker != null && activity.currentTimeView != null) {
						activity.timeBlinker.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}

					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}

					activity.setTimeCurrent("0:00");
					break;

				case Playing:

					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);
					
					if (activity.timeBlinker != null && activity.currentTimeView != null) {
						activity.timeBlinker.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}

					break;

				case Paused:
					activity.updatePlayPauseButtons(false);
					
					if (activity.timeBlinker != null) {
						activity.timeBlinker.start();
					}

					break;

				case Stopped:
					
					// onStop clears seekBar, so it is looked up again before it is reset to 0.
					if (activity.seekBar == null) {
						activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
					}

					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}

					activity.setTimeCurrent("0:00");

					activity.updatePlayPauseButtons(false);
					
					if (activity.timeBlinker != null && activity.currentTimeView != null) {
						activity.timeBlinker.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					
					// The title is blanked only when it does not already show the no_track text.
					if ((activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))) {
						activity.setTrackTitle("");
					}
					
					break;

				default:
					break;

				}

				// The adapter is refreshed after every state change, so rows whose content depends
				// on the player state are redrawn.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();			
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}				
				
			} else if ("azmah.music.classic.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// The position is used as the seek bar progress, so it shares units with the
					// maximum that updateSeekBar sets from getDuration.
					final int seekPosition = intent.getIntExtra("azmah.music.classic.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					
					activity.setTimeCurrent(TimeFormatter.format(seekPosition));
				}
			}
			else if ("azmah.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				
				String title = intent.getStringExtra("azmah.music.classic.extra.NOW_PLAYING_TEXT");
				
				// A missing or empty title falls back to the no_track text. When a title is
				// present and the service is stopped, the title is still blanked unless no_track
				// is showing.
				if ((title == null) || (title.length() == 0)) { 
					title = activity.getString(R.string.no_track);
				}
				else if (activity.audioService != null && activity.audioService.getPlayerState() == 
						PlayerState.Stopped) {
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
						title = "";
				}
				
				activity.setTrackTitle(title);				
			}
			else if (!"azmah.music.classic.broadcast.TRACK_CHANGED".equals(action)
					&& "azmah.music.classic.broadcast.ERROR".equals(action)) {
				// TRACK_CHANGED matches no branch here. Only ERROR shows its message, and a null
				// message leaves the title as it was.
				String errorMessage = intent.getStringExtra("azmah.music.classic.extra.ERROR_MESSAGE");
				
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}

	}

}
