/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread. It reports progress in two ways: a PlaylistStatus kept in a field and in
 * SharedPreferences, and local broadcasts. The static currentPlaylist is the shared state: a
 * successful LOAD sets it, EXPAND reads it and replaces it, and SAVE writes it out. So EXPAND and
 * SAVE need an earlier load or a setCurrentPlaylist call. CANCEL is handled in onStartCommand on
 * the main thread, where it flags the active loader and expander; onHandleIntent checks those
 * flags after each long step.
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

public class Audio515521_PlaylistManager extends IntentService
{
    /**
     * Root for the action prefix, the broadcast prefix and the preference file name. The extra
     * keys below are built from their own literal, so changing this string leaves them unchanged.
     */
    private static final String S_PACKAGE =
        "com.garmezo.topsongsselenagomez.Audio515521.PlaylistManager";

    public static final String S_ACTION_PREFIX = S_PACKAGE + ".action.";
    public static final String S_BROADCAST_PREFIX = S_PACKAGE + ".broadcast.";

    /**
     * readStatus and saveStatus must open the same file, and both use this name.
     */
    public static final String S_PREFERENCES_NAME = S_PACKAGE;

    /**
     * setStatus stores a PlaylistStatus constant name under this key, and readStatus parses it
     * back with valueOf.
     */
    public static final String S_STATUS_PREFERENCE_KEY = "STATUS";

    // Intent actions.
    public static final String S_ACTION_LOAD = S_ACTION_PREFIX + "LOAD";
    public static final String S_ACTION_EXPAND = S_ACTION_PREFIX + "EXPAND";
    public static final String S_ACTION_SAVE = S_ACTION_PREFIX + "SAVE";
    public static final String S_ACTION_CANCEL = S_ACTION_PREFIX + "CANCEL";

    // Broadcast action strings (past tense).
    public static final String S_PLAYLIST_LOADED_ACTION =
        S_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String S_PLAYLIST_EXPANDED_ACTION =
        S_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String S_PLAYLIST_NOT_LOADED_ACTION =
        S_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String S_PLAYLIST_SAVED_ACTION =
        S_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String S_ERROR_ACTION =
        S_BROADCAST_PREFIX + "ERROR";

    // Intent extra keys.
    public static final String S_FILENAME_EXTRA = "com.garmezo.topsongsselenagomez" +
        ".PlaylistManager.extra.FILENAME";
    public static final String S_PLAYLIST_ID_EXTRA = "com.garmezo.topsongsselenagomez" +
        ".PlaylistManager.extra.PLAYLIST_ID";
    public static final String S_MAX_AGE_MILLISECS_EXTRA = "com.garmezo.topsongsselenagomez" +
        ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String S_SAVE_AFTER_EXPANDING_EXTRA = "com.garmezo.topsongsselenagomez" +
        ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String S_STATUS_EXTRA =
        "com.garmezo.topsongsselenagomez.PlaylistManager.extra.STATUS";
    public static final String S_FILES_RES_ID_EXTRA = "com.garmezo.topsongsselenagomez" +
        ".PlaylistManager.extra.FILES_RES_ID";
    public static final String S_TITLES_RES_ID_EXTRA = "com.garmezo.topsongsselenagomez" +
        ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String S_DESCRIPTIONS_RES_ID_EXTRA = "com.garmezo.topsongsselenagomez" +
        ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String S_TRACK_TYPES_RES_ID_EXTRA = "com.garmezo.topsongsselenagomez" +
        ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Default maximum age of a loaded playlist (based on the loader's
     * timestamp) before it is treated as stale.  Units are
     * milliseconds.  By default, 1 day (24 hours * 60 minutes * 60
     * seconds * 1000 milliseconds).
     */
    public final static long S_DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Holds the value from the last setStatus call. It is volatile because onStartCommand and
     * onDestroy run on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * A new loader is made for each load and each save; onStartCommand and onDestroy reach it here
     * to set its cancel mode.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Only EXPAND assigns this, so it keeps the last builder until the next expansion.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by CANCEL and never cleared in this instance, so every later LOAD in the same instance
     * reports CANCELLED_LOADING until the service is created again.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives this service instance and is shared with the static accessors below.
     */
    private static Playlist currentPlaylist;


    // Tworzy Intent, który prosi ten Service o
    // asynchroniczne załadowanie do bufora pamięci playlist z
    // podanego pliku.
    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        // The explicit component makes the intent go to this service, not to any matching
        // receiver.
        Intent intent =
            new Intent(S_ACTION_LOAD, null, context,
                Audio515521_PlaylistManager.class);
        intent.putExtra(S_FILENAME_EXTRA, playlistFilename);

        // Zawsze pobieraj świeza playlist, ignoruj czas ostatniej
        // modyfikacji.
        intent.putExtra(S_MAX_AGE_MILLISECS_EXTRA, 0L);

        return intent;
    }

    public Audio515521_PlaylistManager()
    {
        // The name given to IntentService for its worker thread.
        super(Audio515521_PlaylistManager.class.getSimpleName());
    }

    /**
     * Dispatches incoming intents to the appropriate playlist
     * manipulation method.
     */
    @Override protected void onHandleIntent(Intent intent)
    {
        // A null intent is dropped without any status change or broadcast.
        if (intent == null)
            return;

        String action = intent.getAction();

        if (S_ACTION_LOAD.equals(action))
        {
            // LOADING is persisted before the filename is checked, so isLoadingOrExpanding sees it
            // at once.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(S_FILENAME_EXTRA);
            // With no extra the default is one day; createLoadIntent always sends 0, which turns
            // the staleness check off.
            long maxAgeMs =
                intent.getLongExtra(S_MAX_AGE_MILLISECS_EXTRA,
                    S_DEFAULT_MAX_AGE_MILLISECS);

            // An empty filename is still put in the error broadcast, because broadcastError skips
            // only null.
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist p = loadPlaylist(filename, maxAgeMs);
            // Cancellation is checked before the result, so a playlist that finished loading is
            // still discarded and currentPlaylist is left as it was.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (p != null)
            {
                if (p != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(S_PLAYLIST_LOADED_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Only a successful load replaces the shared playlist, so after a failed load
                    // EXPAND and SAVE still act on the previous one.
                    currentPlaylist = p;
                    broadcastIntent.putExtra(S_FILENAME_EXTRA, filename);
                    broadcastIntent.putExtra(S_PLAYLIST_ID_EXTRA, p.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else
            {
                // The status here is whatever loadPlaylist() left: STALE, NOT_FOUND or
                // ERROR_LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(S_PLAYLIST_NOT_LOADED_ACTION);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Receivers tell STALE, NOT_FOUND and ERROR_LOADING apart by this status name.
                broadcastIntent.putExtra(S_STATUS_EXTRA, status.name());
                broadcastIntent.putExtra(S_FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }

        else if (S_ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // A local copy, so a setCurrentPlaylist call during the expansion cannot change which
            // playlist is expanded.
            Playlist oldPlaylist = currentPlaylist;

            if (oldPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist playlist = null;

            String oldPlaylistId = oldPlaylist.id;

            // All four ids must be supplied: a missing one stays 0, and getStringArray rejects 0
            // with Resources.NotFoundException, which is not caught here.
            int filesResId = intent.getIntExtra(S_FILES_RES_ID_EXTRA, 0);
            int titlesResId = intent.getIntExtra(S_TITLES_RES_ID_EXTRA, 0);
            int descriptionsResId =
                intent.getIntExtra(S_DESCRIPTIONS_RES_ID_EXTRA, 0);
            int trackTypesResId =
                intent.getIntExtra(S_TRACK_TYPES_RES_ID_EXTRA, 0);

            String filename = intent.getStringExtra(S_FILENAME_EXTRA);
            // A null filename passes this test; savePlaylist then reports ERROR_SAVING for it.
            boolean saveAfterExpanding =
                (!"".equals(filename)) && intent.getBooleanExtra(
                    S_SAVE_AFTER_EXPANDING_EXTRA, false);

            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);

            }
            else if (oldPlaylist != null)
            {
                Resources r = getResources();
                if (r != null)
                {
                    // The builder gets the old id and name, and the four metadata fields are
                    // copied below. The tracks passed to addTracks come only from the resource
                    // arrays, and the new playlist keeps the old id.
                    expander =
                        new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                    if (expander != null)
                    {
                        String[] files = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions =
                            r.getStringArray(descriptionsResId);
                        String[] trackTypes = r.getStringArray(trackTypesResId);

                        expander.description = oldPlaylist.description;
                        expander.imageUrl = oldPlaylist.imageUrl;
                        expander.author = oldPlaylist.author;
                        expander.category = oldPlaylist.category;

                        playlist =
                            expander.addTracks(files, titles, descriptions,
                                trackTypes).build();
                    }
                }
            }
            // The builder's cancelled state comes from expander.cancel() in onStartCommand, so a
            // cancel that arrives during addTracks or build is reported here.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylistId);
            }
            else if (playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the playlist from before the expansion; the shared
                // reference is replaced just after.
                AudioService.onPlaylistExpanded(oldPlaylist);
                if (playlist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(S_PLAYLIST_EXPANDED_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(S_PLAYLIST_ID_EXTRA, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // The save runs after the expanded broadcast, so listeners get PLAYLIST_EXPANDED
                // before PLAYLIST_SAVED or an error.
                if (saveAfterExpanding)
                    savePlaylist(playlist, filename);
            }
            else if (!cancelled)
            {
                // Reached when no playlist was built and cancelled is false, for example when
                // getResources returned null. A cancel seen before the build was already reported
                // above, so it is not reported twice.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldPlaylistId);
            }
        }
        else if (S_ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is shared now; if none has been loaded, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(S_FILENAME_EXTRA));
        }
        else if (S_ACTION_CANCEL.equals(action))
        {
            // Cancellation is handled in onStartCommand().
        }
    }

    /**
     * Runs on the main thread before IntentService queues the intent, so CANCEL can reach work
     * that is already running on the worker thread. The CANCEL intent is still passed to super,
     * and onHandleIntent does nothing with it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            if (S_ACTION_CANCEL.equals(intent.getAction()))
            {
                // The flag is set first, so a load or expansion that has not yet made its loader
                // or builder still sees the cancel.
                cancelled = true;
                if (loader != null)
                    loader.cancelMode =
                        Playlist.PlaylistLoader.CancelMode.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper uses this manager, so nothing may broadcast before onCreate has
        // run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy()
    {
        // A read or write in progress is cancelled on destruction, unless the last status is
        // SAVING, in which case the write is left alone.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isReading() || loader.isWriting()))
        {
            loader.cancelMode =
                Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Static, cheap-to-call convenience method for getting
     * the status of the <tt>PlaylistManager</tt>.  Accesses
     * SharedPreferences and returns the status of the last
     * <tt>PlaylistManager</tt> operation, or <tt>UNKNOWN</tt> if
     * no status has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        // If cannot read prefs then default to UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // A stored name that is not a PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException. The value also outlives the service, so a process that was
        // killed mid-load keeps reporting LOADING.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(S_PREFERENCES_NAME,
                Context.MODE_PRIVATE);

        status = (prefs != null && prefs.contains(S_STATUS_PREFERENCE_KEY))
                 ? PlaylistStatus.valueOf(prefs.getString(S_STATUS_PREFERENCE_KEY,
                        PlaylistStatus.UNKNOWN.name()))
                 : PlaylistStatus.UNKNOWN;
        return status;
    }

    /**
     * Gives S_PACKAGE with a trailing dot; S_ACTION_PREFIX and S_BROADCAST_PREFIX both extend this
     * prefix.
     */
    public static String getActionPrefix()
    {
        return S_PACKAGE + ".";
    }

    /**
     * Lets other code install a playlist without a LOAD, which makes EXPAND and SAVE possible.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    // Reads a playlist from a file.
    //
    // @param playlistFilename The name of the file to read the
    // playlist from.
    // @return The playlist read, or <tt>null</tt> if the playlist
    // could not be read.
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis)
    {
        Playlist playlist = null;

        // Stored in the field so that onStartCommand and onDestroy can cancel this read.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The time is taken before the read, so the time spent loading does not count
                // toward the age.
                long now = System.currentTimeMillis();

                loader.load(this, playlistFilename);

                // A cancelled or failed read returns null. A failed one is stored as ERROR_LOADING;
                // onHandleIntent reports a cancel.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // With the default maxAge of 86,400,000 ms and a file last modified 90,000,000
                    // ms ago, age exceeds maxAge and the result is STALE with a null return. A
                    // negative age, meaning a timestamp in the future, is also STALE, and maxAge 0
                    // skips this check.
                    long age = now - loader.lastModified;

                    if ((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Hand the loaded playlist to the AudioService.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed())
                {
                    // A read that was cancelled but did not fail matches neither branch, so
                    // LOADING stays in place until onHandleIntent sets CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first or every missing file would become ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // The failure is reported before SAVING is written, so the status goes straight to
        // ERROR_SAVING.
        if ((playlist == null) || (filename == null) ||
                ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The writer replaces the loader field, so onDestroy inspects this write, and with status
        // SAVING it does not cancel it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try
        {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // Reads the persisted status, so it also works from components that have no reference to
        // the service.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    // Utility method for "pinging" the status of the playlist etc.
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    // Utility method for "pinging" the status of the playlist etc.
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The field and the preference are always updated together, so readStatus and broadcastError
     * agree.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(S_STATUS_PREFERENCE_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(S_PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // value as soon as setStatus returns.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(S_PLAYLIST_SAVED_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(S_FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Report playlist errors.  Please report one of oldPlaylistId or filename.
    private void broadcastError(String filename, String oldPlaylistId)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(S_ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status at send time is included, which is why each caller calls setStatus before
        // broadcastError.
        broadcastIntent.putExtra(S_STATUS_EXTRA, status.name());
        if (filename != null)
            broadcastIntent.putExtra(S_FILENAME_EXTRA, filename);
        if (oldPlaylistId != null)
            broadcastIntent.putExtra(S_PLAYLIST_ID_EXTRA, oldPlaylistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
