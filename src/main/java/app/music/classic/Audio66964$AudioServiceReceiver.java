/*
 * Turns playback-service broadcasts into updates of the activity's play buttons, seek bar, time
 * labels and track title. An intent is dropped unless the activity's playlist is the one the
 * service holds, as isPlayingPlaylist checks. Each recognised action is handled in its own branch
 * that returns, so at most one branch runs per intent. The action and extra strings must match the
 * ones the activity registers in onStart.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio66964$AudioServiceReceiver extends BroadcastReceiver {

	private static final String AUDIO_STATE_CHANGED_ACTION = "azmah.music.classic.broadcast.STATE_CHANGED";
	private static final String AUDIO_NOW_PLAYING_TEXT_CHANGED_ACTION = "azmah.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String AUDIO_POSITION_CHANGED_ACTION = "azmah.music.classic.broadcast.POSITION_CHANGED";
	private static final String AUDIO_TRACK_CHANGED_ACTION = "azmah.music.classic.broadcast.TRACK_CHANGED";
	private static final String AUDIO_ERROR_ACTION = "azmah.music.classic.broadcast.ERROR";
	private static final String STATE = "azmah.music.classic.extra.STATE";
	private static final String PLAYER_TYPE = "azmah.music.classic.extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_POSITION = "azmah.music.classic.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "azmah.music.classic.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "azmah.music.classic.extra.ERROR_MESSAGE";

	final Audio66964 activity;

	/**
	 * The activity is fixed at construction; the receiver reads and writes its package-visible
	 * fields, such as seekBar, statusText and audioService, directly.
	 */
	public Audio66964$AudioServiceReceiver(Audio66964 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		if (activity.isPlayingPlaylist()) {

			if (AUDIO_STATE_CHANGED_ACTION.equals(action)) {
				String state = intent.getStringExtra(STATE);
				intent.getIntExtra(PLAYER_TYPE, 0);
				// PlayerState.valueOf throws IllegalArgumentException for a name that is not a
				// constant, and NullPointerException when the STATE extra is missing.
				PlayerState playerState = PlayerState.valueOf(state);

				switch (playerState) {

					// Preparing shows the pause button and resets the bar and clock to zero before
					// the track starts. The title is taken from the service when one is set.
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService
									.getNowPlayingText());
						}
						activity.updatePlayButtons(true);
						activity.stopTimeBlinking();
						if(activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
						break;

					case Stopped:
						activity.resetSeekBar();
						activity.updatePlayButtons(false);
						activity.stopTimeBlinking();
						// The title is cleared on stop unless it already shows the no_track text,
						// so that message stays visible.
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;

					case Playing:
						activity.updateSeekBar();
						activity.updatePlayButtons(true);
						activity.stopTimeBlinking();
						break;

					case Paused:
						activity.updatePlayButtons(false);
						activity.startTimeBlinking();
						break;

					default:
						break;
				}

				// The list is redrawn after every state change so each row can show the new state.
				BaseAdapter audioAdapter = (BaseAdapter) activity
						.getListAdapter();
				if (audioAdapter != null) {
					audioAdapter.notifyDataSetChanged();
				}
				return;
			}
			
			if (AUDIO_POSITION_CHANGED_ACTION.equals(action)) {
				if (activity.seekBar != null) {
					// The position defaults to 0 when the extra is absent, and the same value
					// feeds both the bar and the formatted clock.
					int pos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					activity.seekBar.setProgress(pos);
					activity.setCurrentTime(Audio66964.formatTime(pos));
				}
				return;
			}

			if (AUDIO_NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				// An empty or missing text becomes no_track. Otherwise, when the service has
				// stopped and the title is not already no_track, the title is blanked, matching
				// the Stopped case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = activity.getString(R.string.no_track);
				} else if (activity.audioService != null && activity.audioService.getPlayerState() == PlayerState.Stopped 
						&& activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				activity.setTrackTitle(nowPlayingText);
				return;
			}

			if (AUDIO_TRACK_CHANGED_ACTION.equals(action)) {
				// Nothing to update for a track change.
				return;
			}

			// A null message leaves the current title unchanged.
			if (AUDIO_ERROR_ACTION.equals(action)) {
				String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
				return;
			}			
		}	
	}
}
