/*
 * Keeps an in-memory map of audio items for one selected cache file and drives downloading,
 * saving, loading and merging through helper services that answer with local broadcasts.
 * download() marks an item QUEUED, assigns its path, starts FileDownloader and records the URI as
 * pending, then FileDownloaderReceiver applies the DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED
 * and ERROR results to the map. finishDownload keeps a count of downloads holding the foreground
 * notification and, once it reaches zero, saves the cache if lastActivityTime is newer than
 * lastSavedTime. Saves and loads are tracked by file name so that at most one runs per name, and a
 * finished save starts any pending load. Every state change is republished under the service's own
 * broadcast actions for listeners elsewhere in the app.
 */
package com.garmezo.topsongsselenagomez;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheInterface {

    /**
     * Static registry of cache maps keyed by cache file name, shared by every instance of the
     * service; registerCache creates it lazily and getCache reads it. saveCache registers a map
     * here before starting the saver, whose intent carries only the file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Capacity passed to every AudioCacheMap this service creates; getCacheCapacity exposes the
     * same value.
     */
    private static final int AUDIO_CACHE_MEMORY_CAPACITY = 1024;

    /**
     * Cache file name to load once the running save reports back; the saver receiver loads it and
     * clears it, and loadCache or a matching LOADED broadcast also clears it.
     */
    private String pendingKey = "";
    /**
     * Number of downloads holding the foreground notification: startForegroundNotification adds
     * one and finishDownload takes one away, clamping at zero and then saving and leaving the
     * foreground.
     */
    private int activeDownloads;
    /**
     * URIs whose download this service is waiting on; null rather than empty when nothing is
     * pending, so isQueued only needs the null check for that case.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the cache file that currentCache belongs to; empty until selectCache or
     * setCurrentCache sets it. Downloader broadcasts whose AUDIO_CACHE_FILENAME equals it are
     * treated as belonging to the current cache.
     */
    private String currentKey = "";
    /**
     * hasUnsavedChanges compares this with lastSavedTime. Any status change or successful load
     * stamps this, and only a SAVED broadcast stamps lastSavedTime. For example, activity at 5000
     * and a save at 4000 count as unsaved.
     */
    private long lastActivityTime;
    private long lastSavedTime;

    /**
     * Installed on every map this service adopts; turns map-side file deletions into a DELETED
     * broadcast or an ERROR broadcast with a localized message naming the path.
     */
    private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback() {
        @Override
        public void onFileDeleted(String file, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(file, path);
            }
            else {
                broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map of the selected cache. setCurrentCache and mergeAndDelete replace it, onCreate replaces
     * it if it is null or the shared EMPTY map, and onDestroy nulls it, after which the public
     * accessors return their defaults.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(AUDIO_CACHE_MEMORY_CAPACITY, deleteCallback);

    /**
     * Listener installed on adopted maps: each state change stamps lastActivityTime, so the cache
     * counts as unsaved, then republishes the change as STATUS_CHANGE and forwards it to
     * statusListener when one is set.
     */
    private AudioCacheInterface.AudioCacheStatusListener statusCallback = new AudioCacheInterface.AudioCacheStatusListener() {
        @Override
        public void onStatusChanged(String file, CacheItem.CacheState cacheState) {
            lastActivityTime = System.currentTimeMillis();
            broadcastStatusChange(file, cacheState);
            if (statusListener != null) {
                statusListener.onStatusChanged(file, cacheState);
            }
        }
    };

    private AudioCacheInterface.AudioCacheStatusListener statusListener;

    /**
     * In-process broadcast bus used both to receive helper-service results and to publish this
     * service's events; assigned in onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Names of the save and load currently in flight, empty when none; saveCache and loadCache
     * won't start a second request for the same name, and the saver and loader receivers act only
     * on results for these names.
     */
    private String savingFileName;
    private String loadingFileName;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Builds the download notification once, on the "audio_cache" channel that onCreate creates;
     * callers change only the content text and progress. Ongoing with only-alert-once keeps
     * repeated progress updates from alerting again and keeps the user from dismissing it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
            ;
        }

        return notificationBuilder;
    }

    /**
     * Applies FileDownloader results to currentCache. An event is handled when its cache file name
     * equals currentKey, or when its URI is already an item of the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /*
         * (non-Javadoc)
         *
         * @see
         * android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String file = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was requested for the cache that is still selected; a
            // download requested for another file is still applied if its URI happens to be in the
            // current map.
            boolean forCurrentCache = file != null && file.equals(currentKey);

            if ("com.garmezo.topsongsselenagomez.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // DOWNLOADING also adds the URI to the pending set, so a later DOWNLOADED,
                    // CANCELLED or ERROR for it releases a slot through finishDownload.
                    if (forCurrentCache || currentCache.contains(uri)) {
                        String path = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.TO_PATH");
                        currentCache.setState(uri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(uri);
                        broadcastDownloading(uri, path);
                    }
                }
            }

            if ("com.garmezo.topsongsselenagomez.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (forCurrentCache || currentCache.contains(uri)) {
                        String path = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.TO_PATH");
                        // The map records the item as downloaded before its state changes, so
                        // listeners woken by the DOWNLOADED state already see the downloaded flag.
                        currentCache.setDownloaded(uri, true);
                        currentCache.setState(uri, CacheItem.CacheState.DOWNLOADED);

                        // The autoplay pending intent fires only after the map is updated; if the
                        // intent was cancelled, playback is simply skipped.
                        if (intent.getBooleanExtra("com.garmezo.topsongsselenagomez.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garmezo.topsongsselenagomez.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // URIs of the current cache or in the pending set are removed and call
                        // finishDownload, which may save the cache and drop the foreground
                        // notification; any other URI is only announced.
                        if (forCurrentCache || isQueued(uri)) {
                            removePendingDownload(uri);
                            broadcastDownloaded(uri, path);
                            finishDownload();
                        } else {
                            broadcastDownloaded(uri, path);
                        }
                    }
                    // A download requested for another cache file goes to AudioCacheUpdater with
                    // the original extras so that file's record is updated; this also runs when
                    // the URI is in the current map. startCacheUpdate ignores a null or empty file
                    // name.
                    if (!forCurrentCache) {
                        String path = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.TO_PATH");
                        startCacheUpdate(file, uri, path, intent);
                    }
                }
            }
            else if ("com.garmezo.topsongsselenagomez.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (forCurrentCache || currentCache.contains(uri))) {
                    // Byte counts arrive as longs, default to 0 when missing and are cast to int
                    // for setProgress.
                    long progress = intent.getLongExtra("com.garmezo.topsongsselenagomez.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.garmezo.topsongsselenagomez.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.TO_PATH");
                    // The notification shows the last path segment, for example
                    // "/files/audio/song.mp3" gives "song.mp3".
                    String title = path != null ? getFileName(path) : "";

                    Notification notification = getNotificationBuilder()
                    .setContentText(title)
                    .setProgress((int) total, (int) progress, false)
                    .build();

                    // Uses the same id as startForeground, so each progress update replaces the
                    // foreground notification rather than adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.garmezo.topsongsselenagomez.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (forCurrentCache || currentCache.contains(uri))) {
                    // Cancelling only changes the map state; no CANCELLED broadcast of the
                    // service's own is sent from here.
                    currentCache.setState(uri, CacheItem.CacheState.CANCELLED);
                    if (forCurrentCache || isQueued(uri)) {
                        removePendingDownload(uri);
                        finishDownload();
                    }
                }
            }
            else if ("com.garmezo.topsongsselenagomez.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (forCurrentCache || currentCache.contains(uri))) {
                    currentCache.setState(uri, CacheItem.CacheState.ERROR);
                    // A message from the downloader goes out in the FILE extra through
                    // broadcastErrorMessage(String); without one the ERROR broadcast carries an
                    // empty FILE.
                    String errorMessage = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (forCurrentCache || isQueued(uri)) {
                        removePendingDownload(uri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the file in savingFileName. Each outcome clears
     * savingFileName and starts the pending load, so a waiting switch still goes ahead after a
     * cancelled or failed save. Only SAVED stamps lastSavedTime, so after a cancel or error the
     * cache still counts as changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /*
         * (non-Javadoc)
         *
         * @see
         * android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garmezo.topsongsselenagomez.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.FILENAME");
                if (file != null && file.equals(savingFileName)) {
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(file);
                    savingFileName = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        loadCache(pendingKey);
                        pendingKey = "";
                    }
                }
            }
            else if ("com.garmezo.topsongsselenagomez.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.FILENAME");
                if (file != null && file.equals(savingFileName)) {
                    broadcastCancelled(file);
                    savingFileName = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        loadCache(pendingKey);
                        pendingKey = "";
                    }
                }
            }
            else if ("com.garmezo.topsongsselenagomez.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.FILENAME");
                if (file != null && file.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        loadCache(pendingKey);
                        pendingKey = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results of two kinds, told apart by the MERGE_AND_DELETE extra:
     * merge requests from mergeCache and plain loads from loadCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /*
         * (non-Javadoc)
         *
         * @see
         * android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garmezo.topsongsselenagomez.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    if (intent.getBooleanExtra("com.garmezo.topsongsselenagomez.extra.MERGE_AND_DELETE", false)) {
                        // mergeAndDelete folds the current map into the loaded one and adopts it;
                        // LOADED is announced only when that succeeded.
                        if (mergeAndDelete(file)) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else if (file.equals(currentKey)) {
                        setCurrentCache(file, true);
                        if (file.equals(pendingKey)) {
                            pendingKey = "";
                        }
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.garmezo.topsongsselenagomez.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.FILENAME");
                if (file != null && file.equals(loadingFileName)) {
                    broadcastCancelled(file);
                    loadingFileName = "";
                }
            }
            else if ("com.garmezo.topsongsselenagomez.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.FILENAME");
                // A missing file during a merge is recorded in preferences, so mergeCache never
                // asks for it again; a missing file during a plain load only sends ERROR.
                if (intent.getBooleanExtra("com.garmezo.topsongsselenagomez.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, file);
                } else if (file != null && file.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.garmezo.topsongsselenagomez.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.FILENAME");
                // Errors from merge requests are dropped without a broadcast and nothing is
                // marked, so a later mergeCache asks for the file again.
                if (!intent.getBooleanExtra("com.garmezo.topsongsselenagomez.extra.MERGE_AND_DELETE", false)) {
                    if (file != null && file.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to another cache file, keyed
     * by URI in the KEY extra; SAVED follows the same autoplay and pending-set steps as a
     * downloader DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /*
         * (non-Javadoc)
         *
         * @see
         * android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garmezo.topsongsselenagomez.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.PATH");
                    if (intent.getBooleanExtra("com.garmezo.topsongsselenagomez.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.garmezo.topsongsselenagomez.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    if (isQueued(uri)) {
                        removePendingDownload(uri);
                        broadcastDownloaded(uri, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            else if ("com.garmezo.topsongsselenagomez.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.KEY");
                if (uri != null && uri.length() > 0 && isQueued(uri)) {
                    removePendingDownload(uri);
                    finishDownload();
                }
            }
            else if ("com.garmezo.topsongsselenagomez.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.KEY");
                if (uri != null && uri.length() > 0 && isQueued(uri)) {
                    removePendingDownload(uri);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Each call must be matched by one finishDownload; download() makes that call on every return
     * except the one where the request stays pending. For example, two downloads raise the count
     * to 2, the first finish leaves 1 and keeps the notification, and the second reaches 0, saves
     * and stops the foreground.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Clamping at zero absorbs extra finishes, such as those for URIs that entered the pending set
     * through a DOWNLOADING broadcast without a matching startForegroundNotification;
     * stopForeground(true) also removes the notification.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentIfChanged();
            stopForeground(true);
        }
    }

    private void saveCurrentIfChanged() {
        // Saves under currentKey only when activity is newer than the last save; saveCache skips
        // an empty key or a name whose save is already running.
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            saveCache(currentKey, currentCache);
        }
    }

    private boolean hasUnsavedChanges() {
        return lastActivityTime > lastSavedTime;
    }

    /**
     * Created on first use; adding a URI that is already present leaves the set unchanged.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Drops the set once it is empty, keeping the rule that null means nothing is pending.
     */
    private void removePendingDownload(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    final boolean isQueued(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Runs only when the file, URI and path are all non-empty. All extras of the downloader
     * broadcast are copied first, then the cache file name, KEY and PATH are set.
     * ContextCompat.startForegroundService uses startForegroundService on Android O and later and
     * startService before that.
     */
    private void startCacheUpdate(String file, String uri, String path, Intent wrappedIntent) {
        if (file != null && !file.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.garmezo.topsongsselenagomez.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (wrappedIntent != null) {
                intent.putExtras(wrappedIntent.getExtras());
            }
            intent.putExtra("com.garmezo.topsongsselenagomez.extra.AUDIO_CACHE_FILENAME", file);
            intent.putExtra("com.garmezo.topsongsselenagomez.extra.KEY", uri);
            intent.putExtra("com.garmezo.topsongsselenagomez.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Persists a per-file flag in the private "AudioCacheService" preferences under "notfound_"
     * plus the file name, for example "notfound_cache2"; apply writes it asynchronously. Nothing
     * in this class clears the flag, so mergeCache skips that file from then on.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    String key = "notfound_" + file;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound; null or empty names give false.
     */
    private static boolean isNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                String key = "notfound_" + file;
                return preferences.getBoolean(key, false);
            }
        }

        return false;
    }

    /**
     * Adopts the map registered under file as the current cache after merging the current map's
     * entries into it, and registers it under currentKey, not under file. The file itself is then
     * deleted in the background, marked not found and removed from the registry. Returns false,
     * changing nothing, when file is empty, equals currentKey or has no registered map. For
     * example, with "a" current and "b" merged, b's map takes a's entries and becomes "a", and "b"
     * leaves disk and registry.
     */
    private boolean mergeAndDelete(String file) {
        if (file != null && file.length() > 0 && !file.equals(currentKey)) {
            AudioCacheMap newCache = getCache(file);
            if (newCache != null) {
                if (newCache != null) {
                    newCache.deleteCallback = deleteCallback;
                    newCache.statusListener = statusCallback;
                    if (newCache != currentCache && currentCache != null) {
                        newCache.merge(currentCache);
                    }
                    currentCache = newCache;
                    registerCache(currentKey, currentCache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory,
                // the same place openFileOutput writes to.
                File oldFile = getFileStreamPath(file);
                String oldPath = oldFile.getAbsolutePath();
                if (oldFile.exists())
                {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                        }
                    }).execute(oldPath);
                }
                // The file is marked before the background delete reports back, so it is never
                // merged again even if deletion fails.
                markNotFound(this, file);

                if (file != null && file.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(file);
                }

                return true;
            }
        }

        return false;
    }

    static int getCacheCapacity() {
        return AUDIO_CACHE_MEMORY_CAPACITY;
    }

    /**
     * Returns the text after the last '/', or after the last '\\' only when there is no '/'; a
     * string with neither comes back whole and null gives "". For example "a\\b/c.mp3" gives
     * "c.mp3".
     */
    private static String getFileName(String uri) {
        if (uri == null) {
            return "";
        }

        int index = uri.lastIndexOf('/');
        if (index < 0) {
            index = uri.lastIndexOf('\\');
        }
        if (index >= 0) {
            uri = uri.substring(index + 1);
        }

        return uri;
    }

    /**
     * Saves currentCache under the given name, which may differ from currentKey when SAVE_CACHE
     * names a file explicitly.
     */
    private void saveCacheFor(final String fileName) {
        saveCache(fileName, currentCache);
    }

    /**
     * Like every broadcast below, this is sent on the local bus with CATEGORY_DEFAULT; item
     * broadcasts carry the URI in FROM_URI and the local file in TO_PATH.
     */
    final void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.garmezo.topsongsselenagomez.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garmezo.topsongsselenagomez.extra.FROM_URI", uri);
        intent.putExtra("com.garmezo.topsongsselenagomez.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.garmezo.topsongsselenagomez.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garmezo.topsongsselenagomez.extra.FROM_URI", uri);
        intent.putExtra("com.garmezo.topsongsselenagomez.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download() instead of starting a transfer when the item is already downloaded and
     * its file still exists.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.garmezo.topsongsselenagomez.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garmezo.topsongsselenagomez.extra.FROM_URI", uri);
        intent.putExtra("com.garmezo.topsongsselenagomez.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.garmezo.topsongsselenagomez.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garmezo.topsongsselenagomez.extra.FROM_URI", uri);
        intent.putExtra("com.garmezo.topsongsselenagomez.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the item broadcasts, this one carries the item in FILE and the state's enum name in
     * STATUS.
     */
    final void broadcastStatusChange(String uri, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.garmezo.topsongsselenagomez.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garmezo.topsongsselenagomez.extra.STATUS", status.name());
        intent.putExtra("com.garmezo.topsongsselenagomez.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.garmezo.topsongsselenagomez.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garmezo.topsongsselenagomez.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction("com.garmezo.topsongsselenagomez.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garmezo.topsongsselenagomez.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.garmezo.topsongsselenagomez.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garmezo.topsongsselenagomez.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR broadcasts come in three shapes: an empty FILE here, the message in FILE from the next
     * method, or the item in FILE with the text in ERROR_MESSAGE; listeners need to check both
     * extras.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.garmezo.topsongsselenagomez.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garmezo.topsongsselenagomez.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("com.garmezo.topsongsselenagomez.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garmezo.topsongsselenagomez.extra.FILE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.garmezo.topsongsselenagomez.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garmezo.topsongsselenagomez.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.garmezo.topsongsselenagomez.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the map under the name, or removes the entry when cache is null; null or empty names
     * are ignored.
     */
    static public void registerCache(String file, AudioCacheMap cache) {
        if (file != null && file.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(file, cache);
                }
                else {
                    cacheMaps.remove(file);
                }
            }
        }
    }

    /**
     * Returns null for empty names, before anything is registered, or when nothing is stored under
     * the name.
     */
    static public AudioCacheMap getCache(String file) {
        if (file != null && file.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(file);
        }

        return null;
    }

    /**
     * The map is registered before the saver starts, and savingFileName blocks a second save of
     * the same name until the saver answers. Starting a save for another name while one runs
     * replaces savingFileName, so the saver receiver ignores the earlier save's result.
     */
    private void saveCache(String file, AudioCacheMap cache) {
        if (file != null && file.length() > 0 && cache != null && !file.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(file, cache);
            intent.putExtra("com.garmezo.topsongsselenagomez.extra.FILENAME", file);
            savingFileName = file;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Allows at most one outstanding load per name and starts AudioCacheLoader as an ordinary
     * service; requesting the pending file here also clears pendingKey.
     */
    final void loadCache(String file) {
        if (file != null && file.length() > 0 && !file.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.garmezo.topsongsselenagomez.extra.FILENAME", file);
            loadingFileName = file;
            startService(intent);
            if (file.equals(pendingKey)) {
                pendingKey = "";
            }
        }
    }

    /**
     * Used by selectCache before switching so the outgoing cache is registered and saved under its
     * own name.
     */
    private void refreshCurrentCache() {
        registerCache(currentKey, currentCache);
        saveCacheFor(currentKey);
    }

    /**
     * If no map is registered under file, a fresh empty map is registered and a load is requested;
     * the merge flag is not used and the old entries stay in the old map. Otherwise the registered
     * map gets this service's callbacks, optionally takes the current entries, and becomes
     * current. currentKey is set last in both cases.
     */
    private void setCurrentCache(String file, boolean merge) {
        AudioCacheMap newCache = getCache(file);
        if (newCache == null) {
            currentCache = new AudioCacheMap(getCacheCapacity(), deleteCallback);
            currentCache.statusListener = statusCallback;
            registerCache(file, currentCache);
            loadCache(file);
        }
        else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = statusCallback;
            if (merge && currentCache != null && newCache != currentCache) {
                newCache.merge(currentCache);
            }
            currentCache = newCache;
        }

        currentKey = file;
    }

    // AudioCacheService public interface

    public String getCacheFolder() {
        // The public methods below delegate to currentCache and fall back to defaults or do
        // nothing once onDestroy has nulled it.
        return currentCache != null ? currentCache.getFolder() : "";
    }

    public void setValue(String file, int value, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setValue(file, value, status);
        }
    }

    public void setValue(String file, int value) {
        if (currentCache != null) {
            currentCache.setValue(file, value);
        }
    }

    public void setState(String file, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setState(file, status);
        }
    }

    public void setDownloaded(String file, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(file, downloaded);
        }
    }

    /**
     * The same key does nothing. When no key has been set yet, the file is adopted with merge, so
     * entries added to the startup map are kept. Otherwise the current cache is saved first and
     * the switch happens without merging.
     */
    public void selectCache(String file) {
        if (file.length() > 0) {
            if (currentCache != null)
            {
                if (file.equals(currentKey)) {
                    return;
                } else if (currentKey == null || currentKey.length() <= 0) {
                    setCurrentCache(file, true);
                    return;
                }
                refreshCurrentCache();
            }
            setCurrentCache(file, false);
        }
    }

    /**
     * Returns true at once for a URI already pending. Otherwise the foreground notification starts
     * first, and every path below either leaves a download pending or calls finishDownload. An
     * existing file without purge is marked READY and announced as already cached. When connected,
     * the item is QUEUED, its folder is created, its path assigned and FileDownloader started. A
     * missing cache, an empty URI or no connection returns false.
     */
    public boolean download(String uri, boolean purge, boolean autoplay, PendingIntent autoplayIntent) {
        if (isQueued(uri)) {
            return true;
        }

        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
        startForegroundNotification(notification);

        if (currentCache != null && uri != null && uri.length() > 0) {
            if (!purge && currentCache.isDownloaded(uri)) {
                String pathName = currentCache.getPath(uri);
                File f = new File(pathName);
                if (f.exists()) {
                    currentCache.setState(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, pathName);
                    finishDownload();
                    return true;
                }
            }

            if (ConnectionUtils.isConnected()) {
                currentCache.setState(uri, CacheItem.CacheState.QUEUED);
                File folder = new File(currentCache.getFolder());
                folder.mkdirs();

                // The new path is stored in the map before the intent reads it back through
                // getPath, so the downloader writes where the map expects the file.
                String path = currentCache.createPath(uri);
                currentCache.setPath(uri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.garmezo.topsongsselenagomez.extra.FROM_URI", uri);
                intent.putExtra("com.garmezo.topsongsselenagomez.extra.TO_PATH", currentCache.getPath(uri));
                intent.putExtra("com.garmezo.topsongsselenagomez.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.garmezo.topsongsselenagomez.extra.AUTOPLAY", autoplay);
                // Tags the request with the selected cache so FileDownloaderReceiver can tell
                // later whether it still belongs to the current cache; after a switch, DOWNLOADED
                // goes to AudioCacheUpdater for the old file.
                intent.putExtra("com.garmezo.topsongsselenagomez.extra.AUDIO_CACHE_FILENAME", currentKey);
                intent.putExtra("com.garmezo.topsongsselenagomez.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.garmezo.topsongsselenagomez.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.garmezo.topsongsselenagomez.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeType = new ArrayList<String>();
                unacceptableMimeType.add("text/html");
                intent.putStringArrayListExtra("com.garmezo.topsongsselenagomez.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeType);

                startService(intent);

                addPendingDownload(uri);
                return true;
            }
        }

        finishDownload();
        return false;
    }

    public boolean downloadFile(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the map and the pending set change later,
     * when the CANCELLED broadcast comes back.
     */
    public void cancelDownload(String uri) {
        if (currentCache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState cacheState = currentCache.getState(uri);
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {

                Intent intent = new Intent("com.garmezo.topsongsselenagomez.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.garmezo.topsongsselenagomez.extra.FROM_URI", uri);
                intent.putExtra("com.garmezo.topsongsselenagomez.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.garmezo.topsongsselenagomez.extra.AUDIO_CACHE_FILENAME", currentKey);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the item is recorded as downloaded, even while the background delete
     * is still running or when its path is empty. A file that is already gone just resets the
     * record, without a DELETED broadcast.
     */
    public boolean deleteDownload(String uri) {
        if (currentCache != null && uri != null && uri.length() > 0) {
            if (currentCache.isDownloaded(uri)) {
                final String path = currentCache.getPath(uri);
                if (path != null && path.length() > 0) {
                    File f = new File(path);

                    if (f.exists()) {
                        // The callback updates the map and sends DELETED on success, or an ERROR
                        // naming the path on failure.
                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    currentCache.setDownloaded(uri, false);
                                    currentCache.setState(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, path);
                                }
                                else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    }
                    else {
                        currentCache.setDownloaded(uri, false);
                        currentCache.setState(uri, CacheItem.CacheState.READY);
                    }
                }

                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isDownloaded(String uri)
    {
        return (currentCache != null) ? currentCache.isDownloaded(uri) : false;
    }

    public String getPath(String uri) {
        return (currentCache != null) ? currentCache.getPath(uri) : "";
    }

    @Override
    public String getLabel(String uri) {
        return (currentCache != null) ? currentCache.getLabel(uri) : "";
    }

    public boolean hasItem(String uri)
    {
        return (currentCache != null) ? currentCache.contains(uri) : false;
    }

    public CacheItem getItem(String uri) {
        return (currentCache != null) ? currentCache.getItem(uri) : CacheItem.empty();
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set, so
     * AudioCacheLoaderReceiver passes the result to mergeAndDelete; names flagged not found and
     * the current key are skipped.
     */
    public void mergeCache(String file) {
        if (file.length() > 0) {
            if (!isNotFound(this, file)) {
                if (!file.equals(currentKey)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.garmezo.topsongsselenagomez.extra.FILENAME", file);
                    intent.putExtra("com.garmezo.topsongsselenagomez.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Called by the system when the service is first created.  Do not call this method directly.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is set up before any receiver is registered or broadcast sent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Cache global service manager reference
        notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);

        // Create new notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later the "audio_cache" channel used by the notification builder
            // must exist; it is low importance, hidden on the lock screen, and has no badge,
            // lights or vibration.
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // Configure channel properties
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            // Register channel in the system
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer has already made a map, so this replaces it only when it is null
        // or the shared EMPTY map.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getCacheCapacity(),  deleteCallback);
        }
        // The listener is attached here because the field initializer passes only the delete
        // callback.
        currentCache.statusListener = statusCallback;

        // Register cache downloader
        if (downloaderReceiver == null) {
            // Each receiver is registered once on the local bus, with filters listing
            // CATEGORY_DEFAULT; registering the saver and loader also resets their in-flight
            // names.
            IntentFilter filter;

            filter = new IntentFilter("com.garmezo.topsongsselenagomez.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garmezo.topsongsselenagomez.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garmezo.topsongsselenagomez.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garmezo.topsongsselenagomez.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garmezo.topsongsselenagomez.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Register cache saver
        if (saverReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.garmezo.topsongsselenagomez.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garmezo.topsongsselenagomez.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garmezo.topsongsselenagomez.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        // Register cache loader
        if (loaderReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.garmezo.topsongsselenagomez.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garmezo.topsongsselenagomez.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garmezo.topsongsselenagomez.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garmezo.topsongsselenagomez.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        // Register cache updater
        if (updaterReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.garmezo.topsongsselenagomez.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garmezo.topsongsselenagomez.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garmezo.topsongsselenagomez.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Called by the system when the service is no longer in use.  Do not call this method directly.
     */
    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no result arrives mid-teardown, then any unsaved
        // changes are saved. Callbacks are detached because the map can stay reachable through the
        // static registry after this instance is gone.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentIfChanged();

        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    // Bound service connection handle
    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive this instance through the binder and call the public methods
        // directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true makes the system call onRebind for clients that bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Request onRebind(Intent) for later binds.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches by action. START only brings the service up and SET_ITEM does nothing.
        // START_NOT_STICKY means the system won't restart the service after killing it unless new
        // intents arrive.
        String action = intent.getAction();
        if (action.equals("com.garmezo.topsongsselenagomez.AudioCache.action.START")) {
            // Service started
        } else if (action.equals("com.garmezo.topsongsselenagomez.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.FILENAME");
            // An empty FILENAME falls back to the selected cache; with neither, saveCache ignores
            // the request.
            if ((file == null || file.length() == 0) && currentKey != null && currentKey.length() > 0) {
                file = currentKey;
            }
            // ONLY_IF_CHANGED limits the save to unsaved changes: for example, activity at 5000
            // and a save at 6000 skip it, while without the extra the save always runs.
            if (!intent.getBooleanExtra("com.garmezo.topsongsselenagomez.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCacheFor(file);
            }
        } else if (action.equals("com.garmezo.topsongsselenagomez.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.FILENAME");
            // Same fallback as SAVE_CACHE; loadCache ignores an empty name.
            if ((file == null || file.length() == 0) && currentKey != null && currentKey.length() > 0) {
                file = currentKey;
            }
            loadCache(file);
        } else if (action.equals("com.garmezo.topsongsselenagomez.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.garmezo.topsongsselenagomez.AudioCache.action.DOWNLOAD")) {
            // The OVERWRITE extra maps to download()'s purge argument, so an existing file is
            // downloaded again.
            download(intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.FROM_URI"),
                    intent.getBooleanExtra("com.garmezo.topsongsselenagomez.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.garmezo.topsongsselenagomez.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.garmezo.topsongsselenagomez.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.garmezo.topsongsselenagomez.AudioCache.action.DELETE")) {
            deleteDownload(intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }
}
