package app.music.classic;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that brings each playlist item's cache flag and state in line with the playback
 * service. The Boolean result tells onPostExecute whether anything changed.
 */
final class CacheSyncTask extends AsyncTask {

  Audio66957 audio;

  @Override
  protected final Object doInBackground(Object[] arrayOfObject)
  {
    boolean changed = false;
    // With no playlist or no cache service there is nothing to compare, so the result is no
    // change.
    if ((this.audio.playlist == null) || (this.audio.cacheService == null)) {
      return new Boolean(changed);
    }

    boolean cacheOnPlay = PlaybackSettings.isStreamingEnabled();
    boolean cachePlaylist = PlaybackSettings.isCacheEnabled();
    if (this.audio.audioService != null) {
      boolean currentInPlaylist = this.audio.playlist.containsCurrent(this.audio.audioService.getPlaylist());

      // current is AudioItem.none() when the service's playlist lacks it, and every later
      // current-item check also requires currentInPlaylist.
      AudioItem current = currentInPlaylist ? this.audio.audioService.getCurrentItem() : AudioItem.none();
      int playlistSize = this.audio.playlist.size();
      // Cancellation stops the loop between items; changes already made to the cache service stay.
      for (int i = 0; (i < playlistSize) && (!isCancelled()); i++) {
        AudioItem item = this.audio.playlist.getItem(i);
        if (item == null) continue;
        String key = item.getKey();
        boolean isCurrent = item.isSameAs(current);
        if (this.audio.cacheService.hasItem(key)) {
          CacheItem cacheItem = this.audio.cacheService.getCacheItem(key);
          if (cacheItem.isCached()) {
            // A cached item loses its flag unless streaming is enabled and the item is protected.
            boolean protectedFile = (cacheOnPlay) && (Audio66957.isProtected(this.audio, key));
            if (!protectedFile) {
              this.audio.cacheService.setItemFlag(key, false);
              changed = true;
            }
          }
          CacheState state = cacheItem.getState();
          // With playlist caching on, a queued item that still needs download and is not local
          // starts downloading.
          if ((cachePlaylist) && (state == CacheState.QUEUED)) {
            if ((item.needsDownload()) && (!item.getSource().isLocal())) {
              this.audio.cacheService.downloadFile(item.getKey(), false, false);
            }
          }
          else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
            // A PLAYING or STREAMING state on an item that is not the current one is reset to
            // STOPPED.
            if ((!currentInPlaylist) || (!isCurrent)) {
              this.audio.cacheService.setItemState(key, CacheState.STOPPED);
              changed = true;
            }
          }
        }

        // Runs after the reset above, so the current item ends as STREAMING, PLAYING or PAUSED.
        // This runs even when the cache has no entry for key.
        if ((currentInPlaylist) && (isCurrent)) {
          if (this.audio.audioService.isPlaying()) {
            if (this.audio.audioService.isStreaming()) {
              this.audio.cacheService.setItemState(key, CacheState.STREAMING);
              changed = true;
            }
            else {
              this.audio.cacheService.setItemState(key, CacheState.PLAYING);
              changed = true;
            }
          } else if (this.audio.audioService.isPaused()) {
            this.audio.cacheService.setItemState(key, CacheState.PAUSED);
            changed = true;
          }
        }
      }
    } else {
      // With no audio service bound, only cached flags are cleared; item states are left alone.
      int playlistSize = this.audio.playlist.size();
      for (int i = 0; (i < playlistSize) && (!isCancelled()); i++) {
        AudioItem item = this.audio.playlist.getItem(i);
        if (item == null) continue;
        String key = item.getKey();
        if (this.audio.cacheService.hasItem(key)) {
          CacheItem cacheItem = this.audio.cacheService.getCacheItem(key);
          if (cacheItem.isCached()) {
            boolean protectedFile = (cacheOnPlay) && (Audio66957.isProtected(this.audio, key));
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
    // A cancelled or unchanged run skips the list refresh.
    if ((isCancelled()) || (!changed)) return;

    BaseAdapter adapter = (BaseAdapter)this.audio.getListAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }
}
