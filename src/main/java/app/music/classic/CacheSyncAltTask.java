/*
 * Runs in the background to bring the cache service's records in line with the Audio66963 playlist
 * and the playback state, then has the list redraw. doInBackground visits each item: cached
 * entries lose their flag, queued ones may start downloading, stale PLAYING or STREAMING records
 * become STOPPED and the current item gets its live status. With no playback service, only the
 * flag step runs. The Boolean result says whether any record changed, and onPostExecute redraws
 * only when it is true and the task was not cancelled.
 */
package app.music.classic;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncAltTask extends AsyncTask {

  Audio66963 audio;

  @Override
  protected final Object doInBackground(Object[] arrayOfObject)
  {
    boolean changed = false;
    // The audio field has to be set before execute. A missing playlist or cache service ends the
    // run with false, so nothing is redrawn.
    if ((this.audio.playlist == null) || (this.audio.cacheService == null)) {
      return new Boolean(changed);
    }

    boolean cacheOnPlay = PlaybackSettings.isKeepEnabled();
    boolean cachePlaylist = PlaybackSettings.isDownloadEnabled();
    if (this.audio.audioService != null) {
      boolean currentInPlaylist = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());

      // current is AudioItem.empty() unless the service's playlist holds it, and current-item
      // checks below also require currentInPlaylist.
      AudioItem current = currentInPlaylist ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
      int playlistSize = this.audio.playlist.size();
      // Cancellation is checked before each item, so a cancel stops the walk between two items.
      for (int i = 0; (i < playlistSize) && (!isCancelled()); i++) {
        AudioItem item = this.audio.playlist.getItem(i);
        if (item != null) {
          String key = item.getUri();
          boolean isCurrent = AudioItem.isSameItem(item, current);
          if (this.audio.cacheService.hasItem(key)) {
            CacheItem cacheItem = this.audio.cacheService.getCacheItem(key);
            if (cacheItem.isCached()) {
              // The flag is cleared on cached items unless keeping is on and the item's file is
              // still cached.
              boolean protectedFile = (cacheOnPlay) && (Audio66963.isProtected(this.audio, key));
              if (!protectedFile) {
                this.audio.cacheService.setItemFlag(key, false);
                changed = true;
              }
            }
            CacheStatus state = cacheItem.getState();
            // Starting a download does not set changed, so a pass that only starts downloads
            // returns false and causes no redraw. Local or non-downloadable items stay queued.
            if ((cachePlaylist) && (state == CacheStatus.QUEUED)) {
              if ((item.isDownloadable()) && 
                (!item.getType().isLocal()))
              {
                this.audio.cacheService.downloadFile(item.getUri(), false, false);
              }
            }
            else if ((state == CacheStatus.PLAYING) || (state == CacheStatus.STREAMING))
            {
              // Example: after the service moves from item 3 to item 4, item 3's PLAYING record
              // fails isCurrent and is set to STOPPED.
              if ((!currentInPlaylist) || (!isCurrent)) {
                this.audio.cacheService.setItemStatus(key, CacheStatus.STOPPED);
                changed = true;
              }
            }
          }

          // This step does not depend on hasItem, so the current item's status is written even
          // when the record branch above was skipped. A service that is neither playing nor paused
          // leaves the status as it is.
          if ((currentInPlaylist) && (isCurrent)) {
            if (this.audio.audioService.isPlaying()) {
              if (this.audio.audioService.isStreaming()) {
                this.audio.cacheService.setItemStatus(key, CacheStatus.STREAMING);
                changed = true;
              }
              else {
                this.audio.cacheService.setItemStatus(key, CacheStatus.PLAYING);
                changed = true;
              }
            } else if (this.audio.audioService.isPaused()) {
              this.audio.cacheService.setItemStatus(key, CacheStatus.PAUSED);
              changed = true;
            }
          }
        }
      }
    } else {
      int playlistSize = this.audio.playlist.size();
      for (int i = 0; (i < playlistSize) && (!isCancelled()); i++) {
        AudioItem item = this.audio.playlist.getItem(i);

        if (item != null) {
          String key = item.getUri();
          if (this.audio.cacheService.hasItem(key)) {
            CacheItem cacheItem = this.audio.cacheService.getCacheItem(key);
            if (cacheItem.isCached()) {
              boolean protectedFile = (cacheOnPlay) && (Audio66963.isProtected(this.audio, key));
              if (!protectedFile) {
                this.audio.cacheService.setItemFlag(key, false);
                changed = true;
              }
            }

          }

        }

      }

    }

    return new Boolean(changed);
  }

  @Override
  protected final void onCancelled()
  {
  }

  @Override
  protected final void onPostExecute(Object result)
  {
    boolean changed = ((Boolean)result).booleanValue();
    if ((isCancelled()) || (!changed)) return;

    BaseAdapter adapter = (BaseAdapter)this.audio.getListAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }
}
