/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager. Each request moves a PlaylistStatus
 * through setStatus, which keeps it both in a field used for broadcast extras and in private
 * shared preferences that the static readStatus helpers query from other components. A loaded or
 * expanded playlist is kept in the static lastPlaylist, so EXPAND and SAVE work on whatever LOAD,
 * the previous EXPAND or setLastPlaylist left there. Cancellation arrives through onStartCommand
 * on the main thread, which flags the running loader and builder while onHandleIntent is still
 * busy.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audio515862_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names start with PREFS_NAME plus a dot, which getActionPrefix returns;
	 * the extra keys below use a different prefix that lacks Audio515862.
	 */
	private static final String ACTION_LOAD = "com.garmezo.topsongsselenagomez.Audio515862.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.garmezo.topsongsselenagomez.Audio515862.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.garmezo.topsongsselenagomez.Audio515862.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.garmezo.topsongsselenagomez.Audio515862.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.garmezo.topsongsselenagomez.Audio515862.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.garmezo.topsongsselenagomez.Audio515862.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garmezo.topsongsselenagomez.Audio515862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.garmezo.topsongsselenagomez.Audio515862.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.garmezo.topsongsselenagomez.Audio515862.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.garmezo.topsongsselenagomez.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.garmezo.topsongsselenagomez.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.garmezo.topsongsselenagomez.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISEC = "com.garmezo.topsongsselenagomez.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.garmezo.topsongsselenagomez.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.garmezo.topsongsselenagomez.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garmezo.topsongsselenagomez.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garmezo.topsongsselenagomez.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garmezo.topsongsselenagomez.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFS_NAME = "com.garmezo.topsongsselenagomez.Audio515862.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * The loader and builder of the request in progress are volatile because onStartCommand and
	 * onDestroy read them on the main thread while onHandleIntent sets them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader ioTask;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by ACTION_CANCEL; onHandleIntent checks it to report a load or expand as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives this service instance and is shared with callers through
	 * setLastPlaylist and getLastPlaylist.
	 */
	private static Playlist lastPlaylist;
	private LocalBroadcastManager broadcaster;

	/**
	 * Creates a new intent for loading a playlist.
	 *
	 * @param context
	 *            the context
	 * @param filename
	 *            the playlist filename
	 * @return the intent
	 */
    static Intent createLoadIntent(Context context, String filename) {
        // The intent targets this service explicitly; an intent without the age extra would
        // instead get the one-day default in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio515862_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISEC, 0L); // ignore age
        return intent;
    }

    /**
     * In-memory copy of the latest status, sent as EXTRA_STATUS by broadcastError and by the
     * not-loaded broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Updates the field and the persisted copy together, so broadcasts and readStatus callers see
     * the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }

    /**
	 * Returns true if the last operation was playlist expansion.
	 *
	 * @param context
	 *            the context
	 * @return true if the last operation was expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the last operation was playlist loading or expansion.
	 *
	 * @param context
	 *            the context
	 * @return true if the last operation was loading or expanding
	 */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

	/**
	 * Returns true if the last operation was playlist saving or expansion.
	 *
	 * @param context
	 *            the context
	 * @return true if the last operation was saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the status stored in the preferences.
	 *
	 * @param context
	 *            the context
	 * @return the status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when nothing has been written yet; a stored string that is not a
		// PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(
						KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Writes the specified status value to the preferences.
	 *
	 * @param key
	 *            the preferences key
	 * @param status
	 *            the status
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns the prefix of this service's actions.
	 *
	 * @return the prefix
	 */
	public static String getActionPrefix() {
		// The result matches the start of every ACTION_ and BROADCAST_ constant, but not the
		// EXTRA_ keys.
		return PREFS_NAME + '.';
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	public Audio515862_PlaylistManager() {
		// The name labels the worker thread that runs onHandleIntent.
		super("Audio515862_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any request is handled, since every broadcast helper sends through
		// it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A write in progress is not flagged, so a save can finish while the service stops; a
		// loader is flagged only while it is reading or writing.
		if (status != PlaylistStatus.SAVING) {
			if (ioTask != null) {
				if (ioTask.isReading() || ioTask.isWriting()) {
					ioTask.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isStarted() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent runs requests one after
			// another, so a cancel handled there would only be seen after the running request
			// ended.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (ioTask != null) {
					ioTask.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent matches none of its branches for it
		// and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist.
	 *
	 * @param filename
	 *            the file to load
	 * @param maxAgeMillisecs
	 *            the desired maximum age of the playlist in milliseconds
	 * @return the playlist, or null
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stored in the field before loading, so a cancel or onDestroy on the main thread can flag
        // this loader.
        ioTask = new Playlist.PlaylistLoader();
        Playlist p = null;
        if (ioTask != null) {
            // Starts as ERROR_LOADING so a read reported by hasFailed is stored with that value.
            PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
            try {
                // Taken before the read, so time spent reading does not count toward the file's
                // age.
                long loadTime = System.currentTimeMillis();
                ioTask.load(this, filename);
                if (!ioTask.isCancelled()) {
                    // A failed read is stored as ERROR_LOADING and null is returned. A cancel's
                    // status is left to onHandleIntent.
                    if (!ioTask.hasFailed()) {
                        long age = loadTime - ioTask.lastModified;
                        // Example: loadTime 100000 and lastModified 40000 give age 60000; with the
                        // default maxAge 86400000 the result is FRESH, while maxAge 50000 makes it
                        // STALE and p stays null. A negative age, meaning a file dated in the
                        // future, is also STALE, and maxAge 0 skips the check.
                        if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                            status = PlaylistStatus.STALE;
                            setStatus(status);
                        } else {
                            p = ioTask.createPlaylist(this);
                            status = PlaylistStatus.FRESH;
                            setStatus(status);
                            AudioService.onPlaylistLoaded(p);
                        }
                    } else {
                        setStatus(status);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass; a
                // missing file becomes NOT_FOUND and any other I/O error becomes ERROR_LOADING.
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }
        return p;
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 60 * 60 * 24 * 1000 = 86,400,000 ms, one day, applies when the intent carries no
				// maximum age.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC,
						60 * 60 * 24 * 1000);

				// A missing or empty filename fails without creating a loader; broadcastError then
				// omits the filename extra when it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist p = loadPlaylist(filename, maxAge);

					// Any cancel signal, from the flag or from either task, turns the result into
					// CANCELLED_LOADING even if p was loaded.
					if (!cancelled
							&& (ioTask == null || !ioTask.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (p != null) {
							broadcastPlaylistLoaded(filename, p);
						} else {
							// p is null here after a STALE, NOT_FOUND or ERROR_LOADING outcome,
							// and the status field already holds that value from loadPlaylist.
							Intent responseIntent = new Intent();
							responseIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							responseIntent.putExtra(EXTRA_STATUS,
									status.name());
							responseIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(responseIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				// Works on the playlist left by the last load, expand or setLastPlaylist; if there
				// is none, the request ends as ERROR_EXPANDING with no filename or id extras.
				Playlist p = lastPlaylist;
				if (p != null) {
					// Captured before the build, because broadcastPlaylistExpanded replaces
					// lastPlaylist.
					String oldId = p.id;
					// All four array IDs default to 0 when absent, and getStringArray throws
					// Resources.NotFoundException for an ID that names no array, so callers must
					// supply each one.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Parsed as (flag && filename not empty) ? true : false; a null filename still
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false)
							&& !"".equals(filename) ? true : false;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
					} else if (p != null) {
						Resources r = getResources();
						if (r != null) {
							// The builder keeps the old id and name and is stored in the field, so
							// a cancel can reach it while addTracks runs.
							expander = new Playlist.PlaylistBuilder(
									p.id, p.name);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r
										.getStringArray(titlesResId);
								String[] descriptions = r
										.getStringArray(descriptionsResId);
								String[] trackTypes = r
										.getStringArray(trackTypesResId);
								expander.fileSource = p.fileSource;
								expander.titleSource = p.titleSource;
								expander.descriptionSource = p.descriptionSource;
								expander.trackTypeSource = p.trackTypeSource;
								expandedPlaylist = expander
										.addTracks(files, titles,
												descriptions, trackTypes)
										.build();
							}
						}
					}

					// A cancel during addTracks or build is reported as CANCELLED_EXPANDING even
					// if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(p);
							if (expandedPlaylist != null) {
								// broadcastPlaylistExpanded also stores the expanded playlist as
								// lastPlaylist, so the save below and later requests use it.
								broadcastPlaylistExpanded(expandedPlaylist);
							}
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, oldId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever lastPlaylist holds; a null playlist or a missing or empty
				// filename gives ERROR_SAVING.
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	private void savePlaylist(Playlist p, String filename) {
		PlaylistStatus status;
		if (p == null || filename == null || "".equals(filename)) {
			status = PlaylistStatus.ERROR_SAVING;
			setStatus(status);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in ioTask while status is SAVING, so onDestroy leaves this write alone, while
			// ACTION_CANCEL still sets its cancel mode.
			ioTask = new Playlist.PlaylistLoader(p);
			if (ioTask != null) {
				try {
					// SAVED is set only after write returns normally; only IOException is caught
					// here.
					ioTask.write(this, filename);
					status = PlaylistStatus.SAVED;
					setStatus(status);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					status = PlaylistStatus.ERROR_SAVING;
					setStatus(status);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_ERROR);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status field, so setStatus must run before each call for the broadcast to
		// report the current outcome.
		responseIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			responseIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(responseIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(responseIntent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist p) {
		if (p != null) {
			Intent responseIntent = new Intent();
			responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Remembers the loaded playlist so a later EXPAND or SAVE acts on it.
			lastPlaylist = p;
			responseIntent.putExtra(EXTRA_FILENAME, filename);
			responseIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcaster.sendBroadcast(responseIntent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist p) {
		if (p != null) {
			Intent responseIntent = new Intent();
			responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
			lastPlaylist = p;
			responseIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcaster.sendBroadcast(responseIntent);
		}
	}

}
