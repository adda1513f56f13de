/*
 * Runs a background pass over the activity's playlist that syncs each entry's cache-service record
 * with playback. It clears cached flags that should no longer be kept, starts queued downloads,
 * and writes PLAYING, STREAMING, PAUSED or STOPPED. doInBackground reports whether any record
 * changed, and onPostExecute refreshes the list only then. Without an audio service, only the flag
 * clearing runs.
 */
package app.music.classic;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class AudioPlayerCacheTask extends AsyncTask {
	Audio113917 activity;

	@Override
	protected final Object doInBackground(Object[] darray) {
		boolean updated = false;
		// Both a playlist and a cache service are required; otherwise the result is false.
		if (this.activity.playlist != null && this.activity.cacheService != null) {
			boolean keepAfter = PlaybackSettings.isKeepEnabled();
			boolean download = PlaybackSettings.isDownloadEnabled();
			if (this.activity.audioService != null) {
				// playing is true when the service holds this same playlist; otherwise the empty
				// item from AudioItem.empty() is what each entry is compared against.
				boolean playing = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
				AudioItem currentItem = playing
						? this.activity.audioService.getCurrentItem()
						: AudioItem.empty();
				int size = this.activity.playlist.size();
				// isCancelled is checked before each item, so a cancel stops the pass early; null
				// entries are skipped.
				for (int i = 0; i < size && !isCancelled(); i++) {
					AudioItem item = this.activity.playlist.getItem(i);
					if (item == null) continue;
					String path = item.getUri();
					boolean current = AudioItem.isSameItem(item, currentItem);
					boolean keep;
					CacheStatus state;
					if (this.activity.cacheService.hasItem(path)) {
						CacheItem cacheItem = this.activity.cacheService.getCacheItem(path);
						// A flag is kept only if keeping is enabled and isCached agrees for
						// this path.
						if (cacheItem.isCached()) {
							// Example: with keeping disabled, every cached item has its flag
							// cleared and updated set to true, even when isCached(path) returns
							// true.
							keep = keepAfter && this.activity.isCached(path);
							if (!keep) {
								this.activity.cacheService.setItemFlag(path, false);
								updated = true;
							}
						}
						state = cacheItem.getState();
						// A queued, downloadable item is fetched only when downloading is enabled
						// and the file is not already cached.
						if (download && state == CacheStatus.QUEUED) {
							if (item.isDownloadable()) {
								if (!this.activity.isCached(path)) {
									this.activity.cacheService.downloadFile(path, false, false);
								}
							}
						} else if ((state == CacheStatus.PLAYING || state == CacheStatus.STREAMING)
								&& (!playing || !current)) {
							// A PLAYING or STREAMING record for an item that is not the service's
							// current one is reset to STOPPED.
							this.activity.cacheService.setItemStatus(path, CacheStatus.STOPPED);
							updated = true;
						}
					}
					// Only the current item of the service's playlist gets a live status. The
					// checks run in order: streaming, then playing, then paused. This happens
					// whether or not the cache service already had a record for the path.
					if (!playing || !current) continue;
					if (this.activity.audioService.isPlaying()) {
						if (this.activity.audioService.isStreaming()) {
							this.activity.cacheService.setItemStatus(path, CacheStatus.STREAMING);
							updated = true;
							continue;
						}
						this.activity.cacheService.setItemStatus(path, CacheStatus.PLAYING);
						updated = true;
						continue;
					}
					if (!this.activity.audioService.isPaused()) continue;
					this.activity.cacheService.setItemStatus(path, CacheStatus.PAUSED);
					updated = true;
				}
			} else {
				int size = this.activity.playlist.size();
				for (int i = 0; i < size && !isCancelled(); i++) {
					AudioItem item = this.activity.playlist.getItem(i);
					if (item == null) continue;
					String path = item.getUri();
					if (!this.activity.cacheService.hasItem(path)
							|| !this.activity.cacheService.getCacheItem(path).isCached()) continue;
					// Same keep rule as above, with no status handling.
					boolean keep = keepAfter && this.activity.isCached(path);
					if (keep) continue;
					this.activity.cacheService.setItemFlag(path, false);
					updated = true;
				}
			}
		} else {
			if (this.activity.playlist != null) {
				AudioCacheService service = this.activity.cacheService;
			}
		}
		return new Boolean(updated);
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(Object object) {
		Boolean updated = (Boolean) object;
		// The adapter is refreshed only when the task was not cancelled and at least one record
		// changed.
		if (!isCancelled() && updated.booleanValue()) {
			BaseAdapter listAdapter = (BaseAdapter) this.activity.getListAdapter();
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}
}
