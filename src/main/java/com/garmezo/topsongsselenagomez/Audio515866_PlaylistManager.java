/*
 * An IntentService that runs queued jobs on its worker thread: loading a playlist file, expanding
 * the last playlist with track arrays read from string-array resources, and saving a playlist to a
 * file. A fourth action, cancel, is acted on in onStartCommand on the main thread, where it flags
 * the loader and builder the worker is using. Each job records its progress as a PlaylistStatus,
 * both in a volatile field and in private shared preferences, so other components can poll it
 * through the static is… helpers. Outcomes go out as local broadcasts carrying the status, file
 * name or playlist id. The static lastPlaylist passes results between jobs: load and expand set
 * it, and expand and save read it, so both need an earlier successful load.
 */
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
 * The playlist manager is responsible for persisting playlists to files,
 * retrieving them from disk, and expanding them (with track data from resources).
 */
public class Audio515866_PlaylistManager extends IntentService {

	/**
	 * Name of the extra field that stores file name.
	 */
	public static final String EXTRA_FILENAME = "com.garmezo.topsongsselenagomez.PlaylistManager.extra.FILENAME";
	
	/**
	 * Name of the extra field that stores playlist id.
	 */
	public static final String EXTRA_PLAYLIST_ID =
		"com.garmezo.topsongsselenagomez.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Name of the extra field that stores playlist status.
	 */
	public static final String EXTRA_STATUS = "com.garmezo.topsongsselenagomez.PlaylistManager.extra.STATUS";

	/**
	 * Prefix for the intent actions and broadcast actions below; getActionPrefix exposes it so
	 * receivers can match on it.
	 */
	private static final String BASE_ACTION = "com.garmezo.topsongsselenagomez.Audio515866.PlaylistManager.";
	private static final String BROADCAST_BASE_ACTION = BASE_ACTION + "broadcast.";
	private static final String ACTION_LOAD = BASE_ACTION + "action.LOAD";
	private static final String ACTION_SAVE = BASE_ACTION + "action.SAVE";
	private static final String ACTION_EXPAND = BASE_ACTION + "action.EXPAND";
	private static final String ACTION_CANCEL = BASE_ACTION + "action.CANCEL";
	
	/**
	 * Broadcast action: playlist loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_BASE_ACTION + "PLAYLIST_LOADED";

	/**
	 * Broadcast action: playlist was not loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_BASE_ACTION + "PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast action: playlist was expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_BASE_ACTION + "PLAYLIST_EXPANDED";

	/**
	 * Broadcast action: playlist was saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_BASE_ACTION + "PLAYLIST_SAVED";

	/**
	 * Broadcast action: error.
	 */
	public static final String BROADCAST_ERROR = BROADCAST_BASE_ACTION + "ERROR";

	/**
	 * Private extra keys read by onHandleIntent; the four resource-id keys name string-array
	 * resources used when expanding.
	 */
	private static final String MAX_AGE_KEY = "com.garmezo.topsongsselenagomez.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID_KEY = "com.garmezo.topsongsselenagomez.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_KEY = "com.garmezo.topsongsselenagomez.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_KEY = "com.garmezo.topsongsselenagomez.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_KEY = "com.garmezo.topsongsselenagomez.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_KEY = "com.garmezo.topsongsselenagomez.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Kept as a string and parsed with Long.valueOf when a load intent has no max-age extra: 1000
	 * × 60 × 60 × 24 = 86,400,000 ms.
	 */
	private static final String DEFAULT_MAX_AGE = String.valueOf(1000L * 60 * 60 * 24); // 24 hours
	private static final String PLAYLIST_MANAGER_PREFERENCES_NAME =
		"com.garmezo.topsongsselenagomez.Audio515866.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Static, so it outlives each service instance; set just before the loaded or expanded
	 * broadcast is sent.
	 */
	private static Playlist lastPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads and writes these on the worker thread.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Playlist manager constructor.
	 */
	public Audio515866_PlaylistManager() {
		super("Audio515866_PlaylistManager");
        
    }
	
	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, which needs maxAge > 0, so a file
	 * of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio515866_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(MAX_AGE_KEY, 0L);
        return intent;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist lastPlaylist) {
		Audio515866_PlaylistManager.lastPlaylist = lastPlaylist;
	}

	/**
	 * Is playlist expanding?
	 * 
	 * @param contextWrapper Context wrapper (To find out what preference file to use and load status value from there)
	 * @return True if expanding, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is playlist loading or expanding?
	 * 
	 * @param contextWrapper Context wrapper (To find out what preference file to use and load status value from there)
	 * @return True if loading or expanding, false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio515866_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Is playlist saving or expanding? (Expanding might immediately turn into saving.)
	 * 
	 * @param contextWrapper Context wrapper (To find out what preference file to use and load status value from there)
	 * @return True if saving or expanding, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio515866_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no status has been written yet; otherwise it turns back the name() that
	 * putStatus stored. A string that names no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
			contextWrapper.getSharedPreferences(Audio515866_PlaylistManager.PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return BASE_ACTION;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is flagged only when the status is not SAVING, so a save that is under way is
		// left to finish.
		if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		}

		if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Called when the service is started with startService(intent).
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the default string parses to 86,400,000, so a file older than 24
				// hours counts as stale.
				final long maxAge = intent.getLongExtra(MAX_AGE_KEY, Long.valueOf(DEFAULT_MAX_AGE));
				// A missing or empty name fails before any loader is made, so the error broadcast
				// carries ERROR_LOADING.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(fileName, maxAge);
				
				// Check whether cancelled. If so, don't start expanding.
				// Also check, in case loader or expander did not start because they were already cancelled.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
		
				// Here a null playlist means not found, stale or an I/O failure. loadPlaylist has
				// already set the matching status, and the not-loaded broadcast carries it.
				if (playlist != null) {
					broadcastPlaylistLoaded(playlist, fileName);
				}
				else {
					broadcastPlaylistNotLoaded(fileName);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever a previous load or expansion left in lastPlaylist.
				Playlist originalPlaylist = getLastPlaylist();
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = originalPlaylist.id;
				int filesResId = intent.getIntExtra(FILES_RES_ID_KEY, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag extra and a file name that isn't empty. A null name passes
				// this test, but savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);
				
				Playlist newPlaylist = null;
				
				// Check whether cancelled. If so, don't start expanding.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
				}
				else if (originalPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander =
							new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
						if (expander != null) {
							// All four resource-id extras must name existing string-array
							// resources. A missing extra gives 0, which getStringArray rejects
							// with Resources.NotFoundException.
							String[] filenames = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Metadata is copied from the original, so only the track list differs
							// in the built playlist.
							expander.description = originalPlaylist.description;
							expander.author = originalPlaylist.author;
							expander.category = originalPlaylist.category;
							expander.imageUrl = originalPlaylist.imageUrl;
							newPlaylist =
								expander.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Check whether cancelled. If so, don't start saving.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the original playlist; the broadcast that follows replaces
					// lastPlaylist with the expanded one. The save is passed newPlaylist directly.
					AudioService.onPlaylistExpanded(originalPlaylist);
					broadcastPlaylistExpanded(newPlaylist);
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, fileName);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever lastPlaylist holds, loaded or expanded. If it is null,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(getLastPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Called when the service is started with startService(intent).
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread as soon as the intent arrives, so it can flag a job
			// that is already running on the worker. The intent is still passed to super and
			// queued, but onHandleIntent does nothing for it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels the loader and builder again under
				// its own conditions.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so age is measured from when the load began.
				final long currentTime = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Loading was cancelled or failed; the caller reports a cancel
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// Example: a file modified 2 hours earlier gives age 7,200,000 ms. That is below
				// the 86,400,000 default, so the playlist is built and marked FRESH.
				long age = currentTime - loader.lastModified;
				
				// If max age specified (> 0) and playlist is older than that,
				// then don't process further.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				else {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The field serves onDestroy's check and the broadcasts. The preference serves readStatus, and
	 * commit writes it synchronously before the call returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		putStatus(STATUS_KEY, status);
	}
	
	private void putStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences preferences =
			this.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Replaces the shared loader with one wrapping the playlist, so a cancel or onDestroy affects
	 * the writer rather than an earlier reader.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.write(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Always carries the current status; the file name and playlist id are added only when given.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * lastPlaylist is set before sending, so a receiver calling getLastPlaylist sees the new
	 * playlist.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setLastPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * As with loading, lastPlaylist is updated before the broadcast, here to the expanded
	 * playlist.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setLastPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Carries only the file name; the SAVED status is left in shared preferences for readStatus.
	 */
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

}
