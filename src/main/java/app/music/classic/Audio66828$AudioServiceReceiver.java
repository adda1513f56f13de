/*
 * Turns the audio service's broadcasts into UI updates on the owning activity, but only while the
 * activity's playlist is the one the service is playing. STATE_CHANGED drives the play and pause
 * buttons, the seek bar, the time texts and the blinking time display for each player state.
 * POSITION_CHANGED moves the seek bar, and NOW_PLAYING_TEXT_CHANGED and ERROR set the title. It
 * reads and writes the activity's package-visible view fields directly and calls its helpers such
 * as updateSeekBar and setTrackTitle.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio66828$AudioServiceReceiver extends BroadcastReceiver {
	final Audio66828 activity;
	
	public Audio66828$AudioServiceReceiver(Audio66828 activity) {
		this.activity = activity;
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
	    // isPlayingFromPlaylist is false when the service is not connected or holds a different
	    // playlist, and then every action, errors included, is dropped.
	    if (activity.isPlayingFromPlaylist()) {
	        if ("azmah.music.classic.broadcast.STATE_CHANGED".equals(action)) {
	    	    String stateString =
	    		    intent
			            .getStringExtra("azmah.music.classic.extra.STATE");

                intent.getIntExtra("azmah.music.classic.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or is not a PlayerState name, so
                // the sender must always include a valid name.
                PlayerState playerState = PlayerState.valueOf(stateString);
                switch (playerState) {
                    case Stopped:
                        // onStop clears the cached seek bar, so it is looked up again here before
                        // being reset to zero.
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTimeText("0:00");
    	
        				activity.updatePlayPauseButtons(false);
    				
        				// Stopping the blinker and forcing the current-time view visible undoes
        				// the blink that the Paused branch starts, so the time is never left
        				// hidden.
        				if (activity.timeBlinker != null && activity.timeCurrentView != null) {
        					activity.timeBlinker.stop();
        					activity.timeCurrentView.setVisibility(View.VISIBLE);
        				}
        				
        				// The title is blanked unless it already shows the no-track text, which
        				// keeps that placeholder after a stop.
        				if (activity.statusText != null && ! activity.statusText.equals(activity.getString(R.string.no_track))) {
        					activity.setTrackTitle("");
        				}
        				break;
			  
                    case Playing:
                        // updateSeekBar sets the maximum and progress from the service and, while
                        // the service reports playing, schedules the periodic seek updater.
                        activity.updateSeekBar();

                        activity.updatePlayPauseButtons(true);

                        if (activity.timeBlinker != null && activity.timeCurrentView != null) {
                            activity.timeBlinker.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // While preparing, the title comes straight from the service and the position
                    // display is reset to 0:00 for the new track.
                    case Preparing: {
                        if (activity.audioService != null) {
    					    String title = activity.audioService.getNowPlayingText();
    					    activity.setTrackTitle(title);
    				    }
                        activity.updatePlayPauseButtons(true);
                        if (activity.timeBlinker != null && activity.timeCurrentView != null) {
                            activity.timeBlinker.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTimeText("0:00");
                    }
                    break;

                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        if (
                                activity.timeBlinker != null) 
                        {
                            // Paused starts the blinker; the Stopped, Playing and Preparing
                            // branches stop it again.
                            activity.timeBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // The adapter redraws after every STATE_CHANGED, whichever branch ran, so the rows
                // are rebuilt on any state change.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
	        } else if ("azmah.music.classic.broadcast.POSITION_CHANGED".equals(action)) {
    		    // Position updates are ignored until the seek bar has been found; a missing extra
    		    // counts as 0 and shows 0:00.
    		    if (activity.seekBar != null) {
    			    int position = intent.getIntExtra("azmah.music.classic.extra.SEEK_POSITION", 0);
    				activity.seekBar.setProgress(position);
    				activity.setCurrentTimeText(TimeFormatter.format(position));
    			}
    		} else if ("azmah.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    		    String text = intent.getStringExtra("azmah.music.classic.extra.NOW_PLAYING_TEXT");
			    // An empty or missing text falls back to the no-track string. Otherwise, while the
			    // service is stopped and the title is not already the no-track text, the title is
			    // blanked instead, as in the Stopped branch.
			    if (text == null || text.length() == 0) {
				    text = activity.getString(R.string.no_track);
			    } else if (activity.audioService != null) {
				    if (activity.audioService.getPlayerState() == PlayerState.Stopped) {
    				    if (activity.statusText != null && ! activity.statusText.equals(activity.getString(R.string.no_track))) {
				            text = "";
				        }
			        }
			    }
			    activity.setTrackTitle(text);
    		} else if ("azmah.music.classic.broadcast.TRACK_CHANGED".equals(action)) {
	        } else if ("azmah.music.classic.broadcast.ERROR".equals(action)) {
    		    String text = intent.getStringExtra("azmah.music.classic.extra.ERROR_MESSAGE");
			    // A missing error message leaves the current title in place.
			    if (text != null) {
				    activity.setTrackTitle(text);
			    }
	        }
		}
	}	
}
