/*
 * Runs playlist load, expand and save requests as an IntentService: onHandleIntent handles one
 * queued intent at a time on a worker thread, while onStartCommand sees each intent first on the
 * main thread and acts on CANCEL at once. LOAD reads a stored playlist and checks its age. EXPAND
 * builds a new playlist from the current one's settings plus tracks taken from string arrays in
 * resources. SAVE writes the current playlist to a file. A loaded or expanded result is kept in a
 * static field for later requests and for package callers, and every step records its status in
 * private shared preferences and reports its outcome through broadcasts.
 */
package app.music.classic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio66850_PlaylistManager extends IntentService {

	/**
	 * Set on the main thread by CANCEL and read on the worker thread, hence volatile. Nothing here
	 * clears it, so once set it makes later LOAD requests, and later EXPAND requests that have a
	 * current playlist, report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Latest expander made by EXPAND, kept so CANCEL and onDestroy can stop it while it builds; it
	 * stays non-null during later LOAD requests in this instance.
	 */
	private volatile PlaylistExpander expander;
	/**
	 * Last value given to setStatus; error and not-loaded broadcasts send its name, and onDestroy
	 * reads it to decide whether to cancel the store.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every loadPlaylist and savePlaylist call, so cancellation reaches only the most
	 * recent store.
	 */
	private volatile PlaylistStore store;
	/**
	 * Static, so the playlist outlives one service instance; LOAD and EXPAND set it only on
	 * success, and SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Returns the playlist last loaded, expanded or set; null until one of those happens.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets package code supply the playlist that a later SAVE writes or EXPAND extends, without a
	 * LOAD first.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the status that setStatus persisted, so any component can ask without binding to the
	 * service; gives UNKNOWN when none is stored. valueOf needs the stored text to match a
	 * constant's exact name.
	 */
	static PlaylistStatus getPlaylistStatus(final Context wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = wrapper.getSharedPreferences(
				"azmah.music.classic.Audio66850.PlaylistManager",
				MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(final Context wrapper) {
		return Audio66850_PlaylistManager.getPlaylistStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Example: a stored EXPANDING gives true, FRESH gives false.
	 */
	static boolean isLoadingOrExpanding(final Context wrapper) {
		final PlaylistStatus status = Audio66850_PlaylistManager.getPlaylistStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final Context wrapper) {
		final PlaylistStatus status = Audio66850_PlaylistManager
				.getPlaylistStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio66850_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio66850_PlaylistManager");
	}

	/**
	 * Sends the status field as it stands, so callers call setStatus first to tell receivers which
	 * step failed; file name and playlist id are added only when non-null.
	 */
	private void broadcastError(final String fileName,
			final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("azmah.music.classic.Audio66850.PlaylistManager.broadcast.ERROR");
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
	 * Returns a playlist only when the file loads and is fresh enough; every other outcome returns
	 * null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(final String fileName,
			final long freshnessMillis) {
		Playlist playlist = null;
		this.store = new PlaylistStore();
		if (this.store != null) {
			try {
				// Taken before loading, so time spent inside load does not count toward the age.
				final long now = System.currentTimeMillis();
				this.store.load(this, fileName);
				// If the store ends cancelled without throwing, the status stays LOADING and null is
				// returned; if it ends failed, the status is ERROR_LOADING and null is returned.
				if (!this.store.isCancelled() && !this.store.isFailed()) {
					// With the default limit of 86,400,000 ms, a timestamp 90,000,000 ms old
					// exceeds it and gives STALE, while 3,600,000 ms gives FRESH. A limit of zero
					// or less turns the check off, and a negative age, a timestamp later than now,
					// counts as stale.
					final long age = now - this.store.timestamp;
					if ((freshnessMillis > 0)
							&& ((age < 0) || (age > freshnessMillis))) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.store.readPlaylist(this);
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
		// A store that is saving is not marked cancelled, so a save under way is left to finish
		// while loads and expansions are stopped.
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
			if ("azmah.music.classic.Audio66850.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String fileName = intent
						.getStringExtra("azmah.music.classic.PlaylistManager.extra.FILENAME");
				// Maximum age in milliseconds, one day when the extra is absent.
				final long freshnessMillis = intent.getLongExtra(
						"azmah.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// A missing or empty file name skips loading and goes straight to ERROR_LOADING
				// with an ERROR broadcast.
				if ((fileName != null) && !"".equals(fileName)) {
					final Playlist playlist = this.loadPlaylist(
							fileName, freshnessMillis);
					// Checked after loading and takes priority over the result, so a playlist
					// loaded just before a CANCEL is dropped; a non-null expander here comes from
					// an earlier EXPAND in this instance.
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
								broadcastIntent.setAction("azmah.music.classic.Audio66850.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before sending, so a receiver that calls
                                // getCurrentPlaylist gets this playlist.
                                Audio66850_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra(
										"azmah.music.classic.PlaylistManager.extra.FILENAME", fileName);
								this.sendBroadcast(broadcastIntent);
							}
						} else {
							// send broadcast
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("azmah.music.classic.Audio66850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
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
			} else if ("azmah.music.classic.Audio66850.PlaylistManager.action.EXPAND"
					.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the whole expansion works on one playlist even if
                // setCurrentPlaylist replaces the static field meanwhile.
                final Playlist currentPlaylist = Audio66850_PlaylistManager.currentPlaylist;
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
					// Needs the flag and a non-empty name; a null name passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName)
							&& intent.getBooleanExtra(
									"azmah.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					Playlist expandedPlaylist = null;
					// A CANCEL that arrived earlier ends the request here, before any expander is
					// made.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.getId());
						return;
					} else {
						if (currentPlaylist != null) {
							final Resources resources = this.getResources();
							if (resources != null) {
								// Copies id, name, expand, shuffle and repeat modes and owner
								// class from the current playlist, then appends tracks from the
								// four arrays in matching order.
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
									expandedPlaylist = this.expander.setExpandMode(currentPlaylist.getExpandMode())
											.setShuffleMode(currentPlaylist.getShuffleMode())
											.setRepeatMode(currentPlaylist.getRepeatMode())
											.setOwnerClassName(currentPlaylist.getOwnerClassName())
											.addTracks(files, titles,
													descriptions,
													trackTypes).build();
								}
							}
						}
					}
					// Checked before the result, so a cancel during building reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if ((this.expander != null) && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// send broadcast
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("azmah.music.classic.Audio66850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, so receivers and a following SAVE see
                            // the expanded playlist.
                            Audio66850_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent
									.putExtra(
											"azmah.music.classic.PlaylistManager.extra.PLAYLIST_ID",
											expandedPlaylist
													.getId());
							this.sendBroadcast(broadcastIntent);
						}
						// Runs after the EXPANDED broadcast, so status moves on to SAVED or
						// ERROR_SAVING and a second broadcast follows.
						if (saveAfterExpanding) {
							// save expanded playlist
							this.savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, and the error broadcast
					// carries no playlist id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					// send error broadcast
					this.broadcastError(null, playlistId);
				}
			} else if ("azmah.music.classic.Audio66850.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final String fileName = intent
						.getStringExtra("azmah.music.classic.PlaylistManager.extra.FILENAME");
				// Writes whatever playlist is current; if none was loaded, expanded or set,
				// savePlaylist reports ERROR_SAVING.
				this.savePlaylist(Audio66850_PlaylistManager.currentPlaylist, fileName);
			} else if ("azmah.music.classic.Audio66850.PlaylistManager.action.CANCEL"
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
			if ("azmah.music.classic.Audio66850.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.store != null) {
					this.store.state = TaskState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels again whatever is still pending or
				// running.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Success ends in SAVED and a PLAYLIST_SAVED broadcast; a null playlist, a null or empty name,
	 * or an IOException falls through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if ((playlist != null) && (fileName != null)
				&& !"".equals(fileName)) {
			// Set again because EXPAND calls this directly while status is EXPANDED.
			this.setStatus(PlaylistStatus.SAVING);
			this.store = new PlaylistStore(playlist);
			if (this.store == null) {
				return;
			}
			try {
				this.store.save(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
				intent.setAction("azmah.music.classic.Audio66850.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
	 * Updates the field and persists its name under STATUS; commit writes synchronously, so a
	 * status read right afterwards sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = this.getSharedPreferences(
				"azmah.music.classic.Audio66850.PlaylistManager",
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
