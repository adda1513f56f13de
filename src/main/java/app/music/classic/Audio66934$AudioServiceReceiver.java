/*
 * Turns the audio service's broadcasts into screen updates on the activity it was built with: play
 * state, seek position, now-playing text and error messages. Every broadcast is ignored unless
 * isPlayingCurrentPlaylist reports that the service holds the same playlist as the activity, so a
 * service playing another list never touches this screen. The activity registers it for five
 * actions in onStart and unregisters it in onStop, and onReceive runs on the main thread, so it
 * can change views directly.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio66934$AudioServiceReceiver extends BroadcastReceiver {
   final Audio66934 activity;

   public Audio66934$AudioServiceReceiver(Audio66934 audioActivity) {
      this.activity = audioActivity;
   }

   @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (this.activity.isPlayingCurrentPlaylist() == true) {
         if ("azmah.music.classic.broadcast.STATE_CHANGED".equals(action)) {
            String newState = intent.getStringExtra("azmah.music.classic.extra.STATE");
            intent.getIntExtra("azmah.music.classic.extra.PLAYER_TYPE", 0);
            // valueOf needs the exact name of a PlayerState constant, which the state extra is
            // expected to carry.
            PlayerState state = PlayerState.valueOf(newState);
            switch (state) {
               // Preparing shows the pause button, stops the blinking and zeroes the position
               // ahead of playback; the title comes from the service only when one is bound.
               case Preparing:
                  if (this.activity.audioService != null) {
                     this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                  }
                  this.activity.updatePlayPauseButtons(true);
                  this.activity.stopTimeBlinking();
                  if (this.activity.seekBar != null) {
                     this.activity.seekBar.setProgress(0);
                  }
                  this.activity.setCurrentTime("0:00");
                  break;

               // Stopped resets the bar and shows play, and blanks the title unless it already
               // shows the no_track text, so a stale track name is not left on screen.
               case Stopped:
                  this.activity.resetSeekBar();
                  this.activity.updatePlayPauseButtons(false);
                  this.activity.stopTimeBlinking();
                  if (this.activity.statusText != null &&
                      !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                     this.activity.setTrackTitle("");
                  }
                  break;

               case Playing: {
                  Audio66934 activity = this.activity;
                  this.activity.updateSeekBar();
                  this.activity.updatePlayPauseButtons(true);
                  this.activity.stopTimeBlinking();
                  break;
               }

               // Paused is the only state that starts the blinking time text; every other state
               // stops it.
               case Paused:
                  this.activity.updatePlayPauseButtons(false);
                  this.activity.startTimeBlinking();
                  break;
            }
            // After any state change the list is told to redraw, so its rows are rebuilt against
            // the new state.
            BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("azmah.music.classic.broadcast.POSITION_CHANGED".equals(action)) {
            if (this.activity.seekBar != null) {
               // A missing position extra counts as 0, which resets the bar and the time text.
               int seekPosition = intent.getIntExtra("azmah.music.classic.extra.SEEK_POSITION", 0);
               this.activity.seekBar.setProgress(seekPosition);
               this.activity.setCurrentTime(TimeFormatter.format(seekPosition));
            }
            else {
               Audio66934 activity = this.activity;
            }
         }
         else if ("azmah.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            Audio66934 activity = this.activity;
            String publicText = intent.getStringExtra("azmah.music.classic.extra.NOW_PLAYING_TEXT");
            // Empty or missing text becomes the no_track string. Otherwise, with the service
            // Stopped and the title not already no_track, the text is replaced by an empty string;
            // with any other state it is shown as received.
            if (publicText == null || publicText.length() == 0) {
               publicText = this.activity.getString(R.string.no_track);
            }
            else if (this.activity.audioService != null &&
                     this.activity.audioService.getPlayerState() == PlayerState.Stopped &&
                     this.activity.statusText != null &&
                     !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
               publicText = "";
            }
            this.activity.setTrackTitle(publicText);
         }
         else if ("azmah.music.classic.broadcast.TRACK_CHANGED".equals(action)) {
         }
         else if ("azmah.music.classic.broadcast.ERROR".equals(action)) {
            // A null message leaves the current title as it is.
            String message = intent.getStringExtra("azmah.music.classic.extra.ERROR_MESSAGE");
            if (message != null) {
               this.activity.setTrackTitle(message);
            }
         }
      }
   }
}
