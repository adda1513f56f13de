/*
 * Serves playlist load, expand and save requests as an IntentService, so requests run one at a
 * time on a worker thread, while onStartCommand handles CANCEL immediately on the main thread.
 * LOAD reads a stored playlist and rejects it when too old. EXPAND takes the current playlist's
 * tracks, options, flags and extras and appends tracks listed in resource string arrays. SAVE
 * writes the current playlist to a named file. Results live in a static field shared with package
 * callers, and each step persists a status to private shared preferences and announces its outcome
 * by broadcast.
 */
package app.music.classic;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio66860_PlaylistManager extends IntentService {

	/**
	 * Written by CANCEL on the main thread and read by the worker, hence volatile. Never cleared
	 * here, so later LOAD requests, and later EXPAND requests with a current playlist, end as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Most recent expander from EXPAND; CANCEL and onDestroy use it to stop a build, and it
	 * remains set during later LOAD requests in this instance.
	 */
	private volatile PlaylistExpander expander;
	/**
	 * Latest status from setStatus; error and not-loaded broadcasts carry its name, and onDestroy
	 * checks it before cancelling the store.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Each loadPlaylist or savePlaylist call replaces it, so cancellation reaches only the newest
	 * store.
	 */
	private volatile PlaylistStore store;
	/**
	 * Static, so it survives a single service instance; set only when LOAD or EXPAND succeeds, and
	 * read by SAVE and EXPAND.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Null until a playlist has been loaded, expanded or set.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Gives a later SAVE or EXPAND a playlist to work on without a LOAD first.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the status persisted by setStatus, or UNKNOWN when none is stored, so components can
	 * query it without binding to the service; valueOf requires the stored text to be a constant's
	 * exact name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = wrapper.getSharedPreferences(
				"azmah.music.classic.Audio66860.PlaylistManager",
				MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper wrapper) {
		return Audio66860_PlaylistManager.getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Example: a stored LOADING gives true, SAVED gives false.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = Audio66860_PlaylistManager.getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = Audio66860_PlaylistManager
				.getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio66860_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio66860_PlaylistManager");
	}

	/**
	 * Uses the status field at send time, so setStatus must come first to tell receivers which
	 * step failed; file name and playlist id are included only when non-null.
	 */
	private void broadcastError(final String fileName,
			final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("azmah.music.classic.Audio66860.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("azmah.music.classic.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("azmah.music.classic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(intent);
	}

	/**
	 * Gives back a playlist only when the file loads and is fresh enough; any other outcome yields
	 * null with the reason recorded in status.
	 */
	private Playlist loadPlaylist(final String fileName,
			final long freshnessMillis) {
		Playlist playlist = null;
		this.store = new PlaylistStore();
		if (this.store != null) {
			try {
				// Captured before load runs, so loading time does not add to the age.
				final long now = System.currentTimeMillis();
				this.store.load(this, fileName);
				// A store that ends cancelled without throwing leaves the status at LOADING and
				// returns null; one that ends failed sets ERROR_LOADING and returns null.
				if (!this.store.isCancelled() && !this.store.isFailed()) {
					// With the one-day default of 86,400,000 ms, a file saved 100,000,000 ms ago
					// gives STALE and one saved 60,000 ms ago gives FRESH. A limit of zero or less
					// skips the check, and a negative age, a timestamp later than now, also counts
					// as stale.
					final long age = now - this.store.timestamp;
					if ((freshnessMillis > 0)
							&& ((age < 0) || (age > freshnessMillis))) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.store.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				} else if (this.store.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the store is not marked cancelled, so a save under way can finish; loads
		// and expansions are stopped.
		if (this.status != PlaylistStatus.SAVING) {
			// cancel store
			if ((this.store != null)
					&& (this.store.isPending() || this.store.isRunning())) {
				this.store.state = TaskState.CANCELLED;
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				// cancel expander
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("azmah.music.classic.Audio66860.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String fileName = intent
						.getStringExtra("azmah.music.classic.PlaylistManager.extra.FILENAME");
				// Maximum age in milliseconds, one day when the extra is absent.
				final long freshnessMillis = intent.getLongExtra(
						"azmah.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// A null or empty file name skips loading and ends in ERROR_LOADING with an ERROR
				// broadcast.
				if ((fileName != null) && !"".equals(fileName)) {
					final Playlist playlist = this.loadPlaylist(
							fileName, freshnessMillis);
					// Evaluated after loading and ahead of the result, so a playlist loaded just
					// before a CANCEL is discarded; a non-null expander here is left from an
					// earlier EXPAND in this instance.
					if (this.cancelled
							|| ((this.store != null) && this.store
									.isCancelled())
							|| ((this.expander != null) && this.expander
									.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						// send error broadcast
						this.broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								// send broadcast
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("azmah.music.classic.Audio66860.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before sending, so receivers calling getCurrentPlaylist
                                // get the new playlist.
                                Audio66860_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra(
										"azmah.music.classic.PlaylistManager.extra.FILENAME", fileName);
								this.sendBroadcast(broadcastIntent);
							}
						} else {
							// send broadcast
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("azmah.music.classic.Audio66860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(
									"azmah.music.classic.PlaylistManager.extra.STATUS",
									this.status.name());
							broadcastIntent.putExtra(
									"azmah.music.classic.PlaylistManager.extra.FILENAME", fileName);
							this.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					// send error broadcast
					this.broadcastError(fileName, null);
				}
			} else if ("azmah.music.classic.Audio66860.PlaylistManager.action.EXPAND"
					.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so the expansion keeps using one playlist even if
                // setCurrentPlaylist changes the static field meanwhile.
                final Playlist currentPlaylist = Audio66860_PlaylistManager.currentPlaylist;
				String playlistId = null;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.getId();
					// resource ids of the string arrays describing the tracks
					final int filesResId = intent.getIntExtra(
							"azmah.music.classic.PlaylistManager.extra.FILES_RES_ID",
							0);
					final int titlesResId = intent.getIntExtra(
							"azmah.music.classic.PlaylistManager.extra.TITLES_RES_ID",
							0);
					final int descriptionsResId = intent.getIntExtra(
							"azmah.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					final int trackTypesResId = intent.getIntExtra(
							"azmah.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					final String fileName = intent
							.getStringExtra("azmah.music.classic.PlaylistManager.extra.FILENAME");
					// Requires the flag and a non-empty name; a null name passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName)
							&& intent.getBooleanExtra(
									"azmah.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					Playlist expandedPlaylist = null;
					// A CANCEL received earlier stops the request here, before an expander exists.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.getId());
						return;
					} else {
						if (currentPlaylist != null) {
							final Resources resources = this.getResources();
							if (resources != null) {
								// Starts from the current playlist's id and name, copies its
								// tracks, options, flags and extras, then appends the new tracks
								// from the four arrays in matching order.
								this.expander = new PlaylistExpander(
										currentPlaylist.getId(),
										currentPlaylist.getName());
								if (this.expander != null) {
									final String[] files = resources
											.getStringArray(filesResId);
									final String[] titles = resources
											.getStringArray(titlesResId);
									final String[] descriptions = resources
											.getStringArray(descriptionsResId);
									final String[] trackTypes = resources
											.getStringArray(trackTypesResId);
									expandedPlaylist = this.expander
											.setTracks(
													currentPlaylist.getTracks())
											.setOptions(currentPlaylist.getOptions())
											.setFlags(currentPlaylist.getFlags())
											.setExtras(currentPlaylist.getExtras())
											.addTracks(files, titles,
													descriptions,
													trackTypes).build();
								}
							}
						}
					}
					// Checked ahead of the result, so a cancel during building reports
					// CANCELLED_EXPANDING even when build returned a playlist.
					if ((this.expander != null) && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// send broadcast
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("azmah.music.classic.Audio66860.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting, so receivers and a later SAVE use the
                            // expanded playlist.
                            Audio66860_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent
									.putExtra(
											"azmah.music.classic.PlaylistManager.extra.PLAYLIST_ID",
											expandedPlaylist
													.getId());
							this.sendBroadcast(broadcastIntent);
						}
						// Follows the EXPANDED broadcast, so status then moves to SAVED or
						// ERROR_SAVING with its own broadcast.
						if (saveAfterExpanding) {
							// save expanded playlist
							this.savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					// No current playlist means nothing to expand, so the error broadcast has no
					// playlist id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					// send error broadcast
					this.broadcastError(null, playlistId);
				}
			} else if ("azmah.music.classic.Audio66860.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final String fileName = intent
						.getStringExtra("azmah.music.classic.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; with none loaded, expanded or set,
				// savePlaylist reports ERROR_SAVING.
				this.savePlaylist(Audio66860_PlaylistManager.currentPlaylist, fileName);
			} else if ("azmah.music.classic.Audio66860.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("azmah.music.classic.Audio66860.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.store != null) {
					this.store.state = TaskState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping triggers onDestroy, which cancels anything still pending or running.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Ends in SAVED with a PLAYLIST_SAVED broadcast on success; a null playlist, a null or empty
	 * name, or an IOException falls through to ERROR_SAVING with an ERROR broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if ((playlist != null) && (fileName != null)
				&& !"".equals(fileName)) {
			// Repeated because EXPAND calls this directly while the status is EXPANDED.
			this.setStatus(PlaylistStatus.SAVING);
			this.store = new PlaylistStore(playlist);
			if (this.store == null) {
				return;
			}
			try {
				this.store.save(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
				intent.setAction("azmah.music.classic.Audio66860.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("azmah.music.classic.PlaylistManager.extra.FILENAME", fileName);
				this.sendBroadcast(intent);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		// send error broadcast
		this.broadcastError(fileName, null);
	}

	/**
	 * Sets the field and stores its name under STATUS; commit writes synchronously, so a status
	 * read immediately afterwards sees it.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = this.getSharedPreferences(
				"azmah.music.classic.Audio66860.PlaylistManager",
				MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

}
