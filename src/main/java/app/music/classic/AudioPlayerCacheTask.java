package app.music.classic;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings cache entries in line with the playlist off the UI thread; the result says whether
 * anything changed.
 */
final class AudioPlayerCacheTask extends AsyncTask {
	Audio113917 activity;

	@Override
	protected final Object doInBackground(Object[] darray) {
		boolean updated = false;
		if (this.activity.playlist != null && this.activity.cacheService != null) {
			boolean keepAfter = PlaybackSettings.isKeepEnabled();
			boolean download = PlaybackSettings.isDownloadEnabled();
			if (this.activity.audioService != null) {
				// An item can count as current only when this playlist is the service's playlist.
				boolean playing = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
				AudioItem currentItem = playing
						? this.activity.audioService.getCurrentItem()
						: AudioItem.empty();
				int size = this.activity.playlist.size();
				// Checked on every item, so a cancel stops the scan, but changes already made
				// stay.
				for (int i = 0; i < size && !isCancelled(); i++) {
					AudioItem item = this.activity.playlist.getItem(i);
					if (item == null) continue;
					String path = item.getPath();
					boolean current = item.isSameAs(currentItem);
					boolean keep;
					CacheState state;
					if (this.activity.cacheService.hasItem(path)) {
						CacheItem cacheItem = this.activity.cacheService.getCacheItem(path);
						// A flag is kept only if keeping is enabled and access$3400 agrees for
						// this path.
						if (cacheItem.isFlagged()) {
							keep = keepAfter && Audio113917.access$3400(this.activity, path);
							if (!keep) {
								this.activity.cacheService.setItemFlag(path, false);
								updated = true;
							}
						}
						state = cacheItem.getState();
						// A queued item starts a download only if it is downloadable and its cache
						// file is missing.
						if (download && state == CacheState.QUEUED) {
							if (item.isDownloadable()) {
								if (!item.getCacheFile().exists()) {
									this.activity.cacheService.downloadFile(item.getPath(), false, false);
								}
							}
						} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
								&& (!playing || !current)) {
							// A playing or streaming mark left on a non-current item goes back to
							// STOPPED.
							this.activity.cacheService.setItemState(path, CacheState.STOPPED);
							updated = true;
						}
					}
					// Only the current item gets a live state: streaming wins over playing, and
					// paused is set only when not playing.
					if (!playing || !current) continue;
					if (this.activity.audioService.isPlaying()) {
						if (this.activity.audioService.isStreaming()) {
							this.activity.cacheService.setItemState(path, CacheState.STREAMING);
							updated = true;
							continue;
						}
						this.activity.cacheService.setItemState(path, CacheState.PLAYING);
						updated = true;
						continue;
					}
					if (!this.activity.audioService.isPaused()) continue;
					this.activity.cacheService.setItemState(path, CacheState.PAUSED);
					updated = true;
				}
			} else {
				// With no audio service only flags are cleared; cache states stay untouched.
				int size = this.activity.playlist.size();
				for (int i = 0; i < size && !isCancelled(); i++) {
					AudioItem item = this.activity.playlist.getItem(i);
					if (item == null) continue;
					String path = item.getPath();
					if (!this.activity.cacheService.hasItem(path)
							|| !this.activity.cacheService.getCacheItem(path).isFlagged()) continue;
					boolean keep = keepAfter && Audio113917.access$3400(this.activity, path);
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
		// The list redraws only when the task ran to the end and changed something.
		if (!isCancelled() && updated.booleanValue()) {
			BaseAdapter listAdapter = (BaseAdapter) this.activity.getListAdapter();
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}
}
