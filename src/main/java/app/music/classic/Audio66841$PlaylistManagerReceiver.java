/*
 * Handles the playlist manager's broadcasts for the owning activity. On PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED it takes the manager's static current playlist and reapplies the user's saved
 * repeat and shuffle modes. It then hands that playlist to the service and redraws the list and
 * mode indicators. PLAYLIST_NOT_LOADED calls expandPlaylist, whose result comes back here as
 * PLAYLIST_EXPANDED or as ERROR. The refresh spinner started by expandPlaylist is hidden on
 * PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
 */
package app.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66841$PlaylistManagerReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if("azmah.music.classic.Audio66841.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// This is computed before activity.playlist is replaced, so the comparison uses the
			// old list. It is true when the service has no playlist or already plays this one, and
			// it can only be true when audioService is non-null.
			boolean flag = false;
			if(activity.audioService != null)
				if(activity.audioService.getPlaylist() == null)
					flag = true;
				else
					flag = activity.audioService.getPlaylist().isSamePlaylist(activity.playlist);
			// The modes are read from shared preferences first, so the user's saved choices
			// override whatever the loaded playlist carries.
			RepeatMode repeatmode = activity.getRepeatMode();
			ShuffleMode shufflemode = activity.getShuffleMode();
			Playlist loadedPlaylist = Audio66841_PlaylistManager.getCurrentPlaylist();
			if(loadedPlaylist != null)
			{
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatmode);
				activity.playlist.setShuffleMode(shufflemode);
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshListView(activity.getListView());
				activity.updateShuffleIndicator(activity.getShuffleMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				// Only the load path saves here, because the expand request already asks the
				// manager to save after expanding.
				activity.savePlaylist();
				if(flag)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
				activity.updateSeekBar();
				// If the service is paused on this playlist, the time label blinks as it would
				// after a Paused state broadcast.
				if(activity.audioService != null && activity.isPlayingCurrentPlaylist() && activity.audioService.getPlayerState() == PlayerState.Paused)
				{
					if(activity.timeBlinker != null)
						activity.timeBlinker.start();
				}
			}
		} else
		if("azmah.music.classic.Audio66841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			activity.expandPlaylist();
		} else
		if("azmah.music.classic.Audio66841.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			boolean flag2 = false;
			if(activity.audioService != null)
				if(activity.audioService.getPlaylist() == null)
					flag2 = true;
				else
					flag2 = activity.audioService.getPlaylist().isSamePlaylist(activity.playlist);
			RepeatMode repeatmode1 = activity.getRepeatMode();
			ShuffleMode shufflemode1 = activity.getShuffleMode();
			Playlist expandedPlaylist = Audio66841_PlaylistManager.getCurrentPlaylist();
			if(expandedPlaylist != null)
			{
				activity.playlist = expandedPlaylist;
				activity.playlist.setRepeatMode(repeatmode1);
				activity.playlist.setShuffleMode(shufflemode1);
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshListView(activity.getListView());
				activity.updateShuffleIndicator(activity.getShuffleMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				if(flag2)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
			}
			// The spinner is hidden even when the manager returned no playlist, so a failed expand
			// doesn't leave it running.
			activity.hideRefreshProgress();
		} else
		if(!"azmah.music.classic.Audio66841.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "azmah.music.classic.Audio66841.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String s = intent.getStringExtra("azmah.music.classic.PlaylistManager.extra.STATUS");
			if(s != null)
			{
				// An unrecognised status name makes valueOf throw.
				PlaylistStatus playliststatus = PlaylistStatus.valueOf(s);
				switch(playliststatus)
				{
				default:
					break;

				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				}
			}
		}
	}

	final Audio66841 activity;

	public Audio66841$PlaylistManagerReceiver(Audio66841 audio66841)
	{
		super();
		activity = audio66841;
	}
}
