/*
 * Runs in the background to reconcile the cache service's records with the Audio66957 playlist and
 * playback, then refreshes the list. Each non-null item is visited in order: cached entries are
 * unflagged unless protected, queued entries may start downloading, and PLAYING or STREAMING
 * records that are no longer current become STOPPED. The current item takes the service's live
 * status. Without a playback service only unflagging happens. The returned Boolean tells
 * onPostExecute whether a redraw is needed.
 */
package app.music.classic;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask extends AsyncTask {

  Audio66957 audio;

  @Override
  protected final Object doInBackground(Object[] arrayOfObject)
  {
    boolean changed = false;
    // audio must be assigned before execute. With no playlist or no cache service, the result is
    // false and no redraw follows.
    if ((this.audio.playlist == null) || (this.audio.cacheService == null)) {
      return new Boolean(changed);
    }

    boolean cacheOnPlay = PlaybackSettings.isKeepEnabled();
    boolean cachePlaylist = PlaybackSettings.isDownloadEnabled();
    if (this.audio.audioService != null) {
      boolean currentInPlaylist = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());

      // current is AudioItem.empty() when the service's playlist lacks it, and every later
      // current-item check also requires currentInPlaylist.
      AudioItem current = currentInPlaylist ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
      int playlistSize = this.audio.playlist.size();
      // The loop condition checks isCancelled, so a cancel stops the walk between items rather
      // than mid-item.
      for (int i = 0; (i < playlistSize) && (!isCancelled()); i++) {
        AudioItem item = this.audio.playlist.getItem(i);
        if (item == null) continue;
        String key = item.getUri();
        boolean isCurrent = AudioItem.isSameItem(item, current);
        if (this.audio.cacheService.hasItem(key)) {
          CacheItem cacheItem = this.audio.cacheService.getCacheItem(key);
          if (cacheItem.isCached()) {
            // A cached item loses its flag unless keeping is enabled and its file is still cached.
            boolean protectedFile = (cacheOnPlay) && (Audio66957.isCached(this.audio, key));
            if (!protectedFile) {
              this.audio.cacheService.setItemFlag(key, false);
              changed = true;
            }
          }
          CacheStatus state = cacheItem.getState();
          // Queued items start downloading only when they are downloadable and not local. The
          // download does not count as a change, so on its own it never triggers
          // notifyDataSetChanged.
          if ((cachePlaylist) && (state == CacheStatus.QUEUED)) {
            if ((item.isDownloadable()) && (!item.getType().isLocal())) {
              this.audio.cacheService.downloadFile(item.getUri(), false, false);
            }
          }
          else if ((state == CacheStatus.PLAYING) || (state == CacheStatus.STREAMING)) {
            // Example: if item 2 still reads STREAMING after the service switched to item 5, item
            // 2 is set to STOPPED.
            if ((!currentInPlaylist) || (!isCurrent)) {
              this.audio.cacheService.setItemStatus(key, CacheStatus.STOPPED);
              changed = true;
            }
          }
        }

        // This check runs even when hasItem was false, so the current item's status is written
        // regardless of whether a record existed. A service neither playing nor paused writes
        // nothing.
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
    } else {
      int playlistSize = this.audio.playlist.size();
      for (int i = 0; (i < playlistSize) && (!isCancelled()); i++) {
        AudioItem item = this.audio.playlist.getItem(i);
        if (item == null) continue;
        String key = item.getUri();
        if (this.audio.cacheService.hasItem(key)) {
          CacheItem cacheItem = this.audio.cacheService.getCacheItem(key);
          if (cacheItem.isCached()) {
            boolean protectedFile = (cacheOnPlay) && (Audio66957.isCached(this.audio, key));
            if (!protectedFile) {
              this.audio.cacheService.setItemFlag(key, false);
              changed = true;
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
