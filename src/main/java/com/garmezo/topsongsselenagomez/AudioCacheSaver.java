/*
 * Foreground service that saves a registered AudioCacheMap to the private file of the same name
 * and reports the result by a local broadcast. write is shared with AudioCacheUpdater, and
 * notification supplies the foreground notification that both services use.
 */
package com.garmezo.topsongsselenagomez;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService.getCache(FILENAME) gives to that file in the app's private
 * files, then broadcasts SAVED or ERROR with FILENAME. Started in the foreground; requests run one
 * at a time off the main thread and the service stops when none is left.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs on every start request, before super queues the intent for the
        // worker thread.
        startForeground(R.id.audio_download_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.FILENAME");
        // A file name with no registered map cannot be saved and ends as ERROR.
        AudioCacheMap map = AudioCacheService.getCache(file);
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, file, map);
                // result becomes SAVED only when write returns without throwing; a caught
                // IOException leaves ERROR and is otherwise dropped.
                result = "SAVED";
            } catch (IOException e) {
            }
        }
        Intent broadcast = new Intent("com.garmezo.topsongsselenagomez.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garmezo.topsongsselenagomez.extra.FILENAME", file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Holds the map's lock while the file is open, so two writers of one map do not mix.
     */
    static void write(Context context, String file, AudioCacheMap map) throws IOException {
        synchronized (map) {
            // MODE_PRIVATE replaces any existing file instead of appending, so the file holds only
            // this write.
            OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
            try {
                map.write(out);
            } finally {
                // The stream is closed even when writing fails, which can leave a partly written
                // file.
                out.close();
            }
        }
    }

    /**
     * The foreground notification of the cache's helper services, on AudioCacheService's channel.
     */
    static Notification notification(Context context) {
        // setOnlyAlertOnce keeps a notification that is posted again from alerting again.
        // "audio_cache" is the channel id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .build();
    }
}
