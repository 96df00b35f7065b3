package com.garmezo.topsongsselenagomez;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves one playlist at a time. Intents run in order on a
 * single worker thread. The status is persisted to shared preferences after every change, so the
 * static isLoading, isSaving and isExpanding helpers work without a running instance.
 */
public class Audio515853_PlaylistManager extends IntentService {
	/**
	 * The <code>Intent</code> action used in an <code>Intent</code> to start an instance of this <code>Service</code>
	 * with a request to load a specific <code>Playlist</code> into memory.
	 */
	private static final String ACTION_LOAD = "com.garmezo.topsongsselenagomez.Audio515853.PlaylistManager.action.LOAD";
	/**
	 * The <code>Intent</code> action used in an <code>Intent</code> to start an instance of this <code>Service</code>
	 * with a request to expand the current <code>Playlist</code>.
	 */
	private static final String ACTION_EXPAND = "com.garmezo.topsongsselenagomez.Audio515853.PlaylistManager.action.EXPAND";
	/**
	 * The <code>Intent</code> action used in an <code>Intent</code> to start an instance of this <code>Service</code>
	 * with a request to save the current <code>Playlist</code> to a file.
	 */
	private static final String ACTION_SAVE = "com.garmezo.topsongsselenagomez.Audio515853.PlaylistManager.action.SAVE";
	/**
	 * The <code>Intent</code> action used in an <code>Intent</code> to start an instance of this <code>Service</code>
	 * with a request to cancel the running operation.
	 */
	private static final String ACTION_CANCEL = "com.garmezo.topsongsselenagomez.Audio515853.PlaylistManager.action.CANCEL";
	/**
	 * The <code>Intent</code> action that can be used to register receivers to receive notification when a
	 * <code>Playlist</code> has been successfully loaded into memory.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.garmezo.topsongsselenagomez.Audio515853.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * The <code>Intent</code> action that can be used to register receivers to receive notification when a
	 * <code>Playlist</code> could not be loaded into memory.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garmezo.topsongsselenagomez.Audio515853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * The <code>Intent</code> action that can be used to register receivers to receive notification when a
	 * <code>Playlist</code> has been successfully saved to a file.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.garmezo.topsongsselenagomez.Audio515853.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * The <code>Intent</code> action that can be used to register receivers to receive notification when a
	 * <code>Playlist</code> has been successfully expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.garmezo.topsongsselenagomez.Audio515853.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * The <code>Intent</code> action that can be used to register receivers to receive notification when an error
	 * occurred while executing the last requested action.
	 */
	public static final String BROADCAST_ERROR = "com.garmezo.topsongsselenagomez.Audio515853.PlaylistManager.broadcast.ERROR";
	/**
	 * Set in onCreate, so every broadcast must come after onCreate. Broadcasts go through
	 * LocalBroadcastManager and stay inside this app process.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * The <code>Intent</code> extra constant key for the name of the file containing the <code>Playlist</code> to be
	 * loaded, or the subject of a loading failure broadcast message.
	 */
	public static final String EXTRA_FILENAME = "com.garmezo.topsongsselenagomez.PlaylistManager.extra.FILENAME";
	/**
	 * The <code>Intent</code> extra constant key for the maximum age of the file containing the <code>Playlist</code>
	 * to be loaded into memory.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.garmezo.topsongsselenagomez.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The <code>Intent</code> extra constant key for the <code>Playlist</code> files <code>String[]</code> resource
	 * identifier.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.garmezo.topsongsselenagomez.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * The <code>Intent</code> extra constant key for the <code>Playlist</code> titles <code>String[]</code> resource
	 * identifier.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.garmezo.topsongsselenagomez.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * The <code>Intent</code> extra constant key for the <code>Playlist</code> descriptions <code>String[]</code>
	 * resource identifier.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garmezo.topsongsselenagomez.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * The <code>Intent</code> extra constant key for the <code>Playlist</code> track types <code>String[]</code>
	 * resource identifier.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garmezo.topsongsselenagomez.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * The <code>Intent</code> extra constant key for the file the <code>Playlist</code> should be saved to.
	 */
	public static final String EXTRA_SAVE_FILENAME = "com.garmezo.topsongsselenagomez.PlaylistManager.extra.FILENAME";
	/**
	 * The <code>Intent</code> extra constant key for information whether the expanded <code>Playlist</code> should be
	 * saved after expansion.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garmezo.topsongsselenagomez.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The <code>Intent</code> extra constant key for the failure status.
	 */
	public static final String EXTRA_STATUS = "com.garmezo.topsongsselenagomez.PlaylistManager.extra.STATUS";
	/**
	 * The <code>Intent</code> extra constant key for the <code>Playlist</code> id.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.garmezo.topsongsselenagomez.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Preference file name used by both readStatus and writeStatus; both must use the same name
	 * and mode.
	 */
	public static final String PREFS_PLAYLIST_MANAGER = "com.garmezo.topsongsselenagomez.Audio515853.PlaylistManager";
	/**
	 * The stored value is the enum name(), read back with valueOf, so renaming a PlaylistStatus
	 * constant makes an old stored value throw IllegalArgumentException in readStatus.
	 */
	public static final String PREFS_KEY_STATUS = "STATUS";
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, one day. Applies only when a load intent has
	 * no max-age extra.
	 */
	public static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
	/**
	 * The currently loaded playlist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The cancelled flag.<br><code>true</code> when the user requested to cancel.
	 */
	private volatile boolean cancelled = false;
	/**
	 * The {@link Playlist}s' status.
	 * @see PlaylistStatus
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The loader used for loading / saving a Playlist from / into files.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * The builder used for expanding a Playlist.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Instantiates a new <code>PlaylistManager</code>.
	 */
	public Audio515853_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio515853_PlaylistManager");
	}

	/**
	 * Creates an <code>Intent</code> that starts this service to load the given playlist file, without an age limit.
	 * @param context the hosting <code>Context</code>.
	 * @param playlistFilename the name of the file containing the <code>Playlist</code> to be loaded into memory.
	 * @return the <code>Intent</code> intended to be sent to this <code>Service</code>.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio515853_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// 0 disables the age check in loadPlaylist; without this extra the one-day default would
		// apply.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the given Playlist file.
	 * @param playlistFilename the name of the file containing the <code>Playlist</code> to be loaded.
	 * @param maxAgeMillisecs the maximum age in milliseconds the <code>Playlist</code>'s file can have;
	 *                        zero or less for no limit.
	 * @return the loaded <code>Playlist</code>, or <code>null</code>.
	 */
	private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillisecs) {
		// Prepare return var.
		Playlist result = null;
		// Create playlistLoader.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the load, so the load's own duration does not count toward the
				// file's age.
				long timeProcessingStarted = System.currentTimeMillis();
				// Ask playlistLoader to load the requested stored Playlist.
				playlistLoader.load(this, playlistFilename);
				// At last act on the basis of the loading state reached.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// Cancelled or failed: nothing to return. onHandleIntent reports a cancel.
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long timeFileWritten = playlistLoader.lastModified;
					// Example: file written at 1,000 ms and load started at 90,000,000 ms gives an
					// age of 89,999,000 ms, more than one day, so the file is STALE.
					long fileAge = timeProcessingStarted - timeFileWritten;
					// A negative age (file time later than the start time) is also stale. A max
					// age of zero or less never rejects a file.
					if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
						// result stays null, so onHandleIntent broadcasts PLAYLIST_NOT_LOADED with
						// status STALE.
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist is built only after the age check passes.
						result = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Inform the rest of the world of the loaded stored Playlist.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException fnfex) {
				// Must stay ahead of the IOException handler: FileNotFoundException is a subclass,
				// and the reverse order does not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// null on cancel, failure, stale file, missing file or read error. The status tells these
		// apart.
		return result;
	}

	/**
	 * Interrogates the system for the current status of this <code>PlaylistManager</code>.
	 * @param context a hosting <code>Context</code> to be used for interrogating persistent information.
	 * @return the last known <code>Playlist</code> status.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Static, so it reads through the given context, with the same file name and mode as
		// writeStatus.
		final SharedPreferences prefs =
				context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			// If the key was never written, the result is UNKNOWN.
			if (prefs.contains(PREFS_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(
						prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		// Equals PREFS_PLAYLIST_MANAGER followed by a dot.
		return "com.garmezo.topsongsselenagomez.Audio515853.PlaylistManager.";
	}

	/**
	 * Sets the new current {@link #currentPlaylist}.
	 * @param playlist the new {@link #currentPlaylist}.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		// Static, so the playlist outlives each service instance. onHandleIntent also replaces it
		// after a successful load or expansion.
		currentPlaylist = playlist;
	}

	/**
	 * Saves the given <code>Playlist</code> to the given file.
	 * @param playlist the <code>Playlist</code> to be saved.
	 * @param filename the name of the stored playlist to be overwritten.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Did we get all our arguments?
		if (playlist == null || filename == null || "".equals(filename)) {
			// Update state.
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Inform the rest of the world of our mess.
			broadcastError(filename, null);
		} else {
			// During expansion this moves the status from EXPANDED to SAVING.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					// SAVED is set only if save returns without throwing.
					playlistLoader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Inform the rest of the world of the saved Playlist.
					broadcastPlaylistSaved(filename);
				} catch (IOException ioex) {
					ioex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Establishes and persists a new current status.
	 * @param status the new status.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is updated before persisting. onDestroy reads it on the main thread, hence
		// volatile.
		this.status = status;
		writeStatus(PREFS_KEY_STATUS, status);
	}

	/**
	 * Method that broadcasts a successfully saved playlist.
	 * @param filename the name of the stored playlist file.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		// Actually broadcast.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Add extras.
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * Method that broadcasts an error message along with the current status.
	 * @param filename the name of the file at the source of the failure condition detected, or <code>null</code>.
	 * @param playlistId the id of the <code>Playlist</code> at the source of the failure condition detected, or
	 *                   <code>null</code>.
	 * @see #EXTRA_FILENAME
	 * @see #EXTRA_PLAYLIST_ID
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the failure kind from this, so callers must call setStatus before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		// Absent values are left out, so receivers get null from getStringExtra.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * Writes the given status to persistent storage.
	 * @param key the values will be written at the given key.
	 * @param value the <code>Playlist</code> status to be written.
	 */
	private void writeStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs =
				getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus sees the new value once setStatus
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns the currently loaded <code>Playlist</code>.
	 * @return the current <code>Playlist</code>, or <code>null</code>.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Indicates whether the <code>PlaylistManager</code> is busy building a new <code>Playlist</code>.
	 * @param context a hosting <code>Context</code> to be used for interrogating persistent information.
	 * @return whether the <code>PlaylistManager</code> is busy building a new <code>Playlist</code>.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// Reads the persisted value, not the instance field.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether the <code>PlaylistManager</code> is busy loading or expanding a <code>Playlist</code>.
	 * @param context a hosting <code>Context</code> to be used for interrogating persistent information.
	 * @return whether the <code>PlaylistManager</code> is busy loading or expanding a <code>Playlist</code>.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// An expansion also counts as loading.
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether the <code>PlaylistManager</code> is busy saving or expanding a <code>Playlist</code>.
	 * @param context a hosting <code>Context</code> to be used for interrogating persistent information.
	 * @return whether the <code>PlaylistManager</code> is busy saving or expanding a <code>Playlist</code>.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// An expansion also counts as saving, since it may end with a save.
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Needed before any broadcast method runs.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a running load (unless saving) and a running expansion.
	 */
	@Override
	public void onDestroy() {
		// Cancel current operation(s), if any.
		if (status != PlaylistStatus.SAVING) {
			// A load is cancelled only when no save is in progress, so a running save is left to
			// finish.
			if (playlistLoader != null &&
					(playlistLoader.isReading() || playlistLoader.isWriting())) {
				playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
		}
		// An expansion is cancelled whatever the status.
		if (playlistExpander != null &&
				(playlistExpander.isStarted() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		// Invoke inherited logic.
		super.onDestroy();
	}

	/**
	 * Performs the requested action on a background worker thread.
	 * @param intent the <code>Intent</code> requesting the service to perform an action. Valid values for action are:
	 * 1. {@link #ACTION_LOAD} to load a playlist into memory,
	 * 2. {@link #ACTION_EXPAND} to build a new playlist from the current one and the given string array resources,
	 * 3. {@link #ACTION_SAVE} to save the current playlist to a file.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		String action = null;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted before the extras are read, so isLoading reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent; createLoadIntent always sets 0.
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				// A null or empty name fails before any loader is created.
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMillisecs);
					// Cancellation wins over the result: even a successfully loaded playlist is
					// then discarded and reported as CANCELLED_LOADING.
					if (cancelled ||
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else {
						// Covers stale, not found, read error and failed loads; EXTRA_STATUS
						// carries the status left by loadPlaylist.
						if (loadedPlaylist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							// Broadcast.
							this.broadcaster.sendBroadcast(broadcastIntent);
						} else {
							if (loadedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								// currentPlaylist is replaced before the broadcast, so receivers
								// calling getCurrentPlaylist see the new playlist.
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set and store the loaded Playlist.
								currentPlaylist = loadedPlaylist;
								// Add extras.
								broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								// Broadcast.
								this.broadcaster.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Local snapshot of the static field, so the expansion uses one playlist
				// throughout.
				Playlist initialPlaylist = currentPlaylist;
				if (initialPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String initialPlaylistId = initialPlaylist.id;
					Playlist expandedPlaylist = null;
					// Read extras:
					// 1. string array resource ids,
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// 2. save file name,
					String saveFilename = intent.getStringExtra(EXTRA_SAVE_FILENAME);
					// 3. options.
					boolean saveExpandedPlaylist = !"".equals(saveFilename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Set by onStartCommand on the main thread; checked before any building
					// starts.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initialPlaylist.id);
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so onStartCommand and onDestroy can cancel it.
							// It starts from the initial playlist's id and name.
							playlistExpander = new Playlist.PlaylistBuilder(
									initialPlaylist.id, initialPlaylist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								// Copy key info from initial Playlist.
								playlistExpander.description = initialPlaylist.description;
								playlistExpander.imageUrl = initialPlaylist.imageUrl;
								playlistExpander.author = initialPlaylist.author;
								playlistExpander.category = initialPlaylist.category;
								// Add the Playlist nodes.
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled builder discards any built playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initialPlaylistId);
					} else if (!cancelled) {
						if (expandedPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, initialPlaylistId);
						} else {
							// EXPANDED is set before the broadcast and the optional save; saving
							// then moves the status to SAVING and SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							// Inform the world of the expanded Playlist.
							AudioService.onPlaylistExpanded(initialPlaylist);
							if (expandedPlaylist != null) {
								// currentPlaylist is replaced before sending, so receivers see the
								// expanded playlist.
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set and store the currently loaded Playlist.
								currentPlaylist = expandedPlaylist;
								// Add extras.
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								// Broadcast.
								this.broadcaster.sendBroadcast(broadcastIntent);
							}
							// Optionally persist the expanded current Playlist.
							if (saveExpandedPlaylist) {
								// Reached only with the flag set and a name that is not empty. A
								// null name still gets here, and savePlaylist then reports
								// ERROR_SAVING.
								savePlaylist(expandedPlaylist, saveFilename);
							}
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// The target file comes from EXTRA_FILENAME; EXTRA_SAVE_FILENAME holds the same
				// key string.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
				;
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// work already running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf also leads to onDestroy, which cancels running work again.
			stopSelf();
		}
		// The cancel intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
