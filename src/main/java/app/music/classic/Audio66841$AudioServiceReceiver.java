/*
 * Turns the player service's broadcasts into screen updates on the owning activity: seek bar, time
 * labels, play/pause buttons, the blinking time indicator and the track title. The activity
 * registers it in onStart for the STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
 * TRACK_CHANGED and ERROR actions, and unregisters it in onStop. It reads and writes the
 * activity's package-private fields (seekBar, timeBlinker, timeCurrentView, statusText) directly
 * instead of going through setters.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio66841$AudioServiceReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// Every broadcast is dropped unless the service is playing the same playlist the activity
		// lists, so a service playing another playlist never changes this screen.
		if(activity.isPlayingCurrentPlaylist())
		{
			if("azmah.music.classic.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("azmah.music.classic.extra.STATE");
				intent.getIntExtra("azmah.music.classic.extra.PLAYER_TYPE", 0);
				// A missing or unrecognised state name makes valueOf throw, so the sender must put
				// a PlayerState constant name in this extra.
				PlayerState playerstate = PlayerState.valueOf(stateName);
				switch(playerstate)
				{
				default:
					break;

				case Stopped:
					// onStop clears seekBar, so the Stopped branch looks the view up again before
					// resetting it to zero.
					if(activity.seekBar == null)
						activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
					if(activity.seekBar != null)
						activity.seekBar.setProgress(0);
					activity.setTimeCurrent("0:00");
					activity.updatePlayPauseButtons(false);
					if(activity.timeBlinker != null && activity.timeCurrentView != null)
					{
						activity.timeBlinker.stop();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}
					// The title is blanked only when it isn't already the no_track placeholder, so
					// the placeholder stays on screen after a stop.
					if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
						activity.setTrackTitle("");
					break;

				case Paused:
					activity.updatePlayPauseButtons(false);
					// Pause starts the blinking of the current time, and Stopped, Preparing and
					// Playing stop it and force the label visible again.
					if(activity.timeBlinker != null)
						activity.timeBlinker.start();
					break;

				case Preparing:
					if(activity.audioService != null)
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					activity.updatePlayPauseButtons(true);
					if(activity.timeBlinker != null && activity.timeCurrentView != null)
					{
						activity.timeBlinker.stop();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}
					if(activity.seekBar != null)
						activity.seekBar.setProgress(0);
					activity.setTimeCurrent("0:00");
					break;

				case Playing:
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);
					if(activity.timeBlinker != null && activity.timeCurrentView != null)
					{
						activity.timeBlinker.stop();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				}
				// Whatever the new state is, the list adapter is told its data changed, so its
				// rows are rebuilt for that state.
				BaseAdapter baseadapter = (BaseAdapter)activity.getListAdapter();
				if(baseadapter != null)
					baseadapter.notifyDataSetChanged();
			} else
			if("azmah.music.classic.broadcast.POSITION_CHANGED".equals(action))
			{
				if(activity.seekBar != null)
				{
					// The same position sets both the bar progress and the formatted current-time
					// label. The update is skipped while seekBar is null, which is the case after
					// onStop.
					int position = intent.getIntExtra("azmah.music.classic.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setTimeCurrent(TimeFormatter.format(position));
				}
			} else
			if("azmah.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String s = intent.getStringExtra("azmah.music.classic.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no_track string. Non-empty text is replaced by
				// an empty title while the service is stopped and the title isn't already the
				// placeholder, which matches the Stopped branch.
				if(s == null || s.length() == 0)
				{
					s = activity.getString(R.string.no_track);
				} else
				{
					if(activity.audioService != null && activity.audioService.getPlayerState() == PlayerState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
						s = "";
				}
				activity.setTrackTitle(s);
			} else
			if(!"azmah.music.classic.broadcast.TRACK_CHANGED".equals(action) && "azmah.music.classic.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("azmah.music.classic.extra.ERROR_MESSAGE");
				if(errorMessage != null)
					activity.setTrackTitle(errorMessage);
			}
		}
	}

	final Audio66841 activity;

	public Audio66841$AudioServiceReceiver(Audio66841 audio66841)
	{
		super();
		activity = audio66841;
	}
}
