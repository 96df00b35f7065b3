/*
 * Background service that turns a saved cache index file into a live AudioCacheMap. read parses
 * the file, and onHandleIntent registers the map and reports the outcome by a local broadcast,
 * which only receivers in this app's process hear.
 */
package com.garmezo.topsongsselenagomez;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache index named by FILENAME from the app's private files into a new AudioCacheMap,
 * registers it with AudioCacheService.registerCache, then broadcasts LOADED, FILE_NOT_FOUND or
 * ERROR with FILENAME and MERGE_AND_DELETE as they came. Requests run one at a time off the main
 * thread; the service stops when none is left.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.FILENAME");
        // Starts as LOADED and is replaced only by a caught exception; the result becomes the
        // suffix of the broadcast action.
        String result = "LOADED";
        try {
            // The map is registered only when read returns, so a failed read never calls
            // registerCache.
            AudioCacheService.registerCache(file, read(this, file));
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so it is caught first; this tells a missing
            // file apart from a damaged one.
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers malformed lines, which AudioCacheMap.read reports as
            // IllegalArgumentException or IndexOutOfBoundsException.
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.garmezo.topsongsselenagomez.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garmezo.topsongsselenagomez.extra.FILENAME", file);
        broadcast.putExtra("com.garmezo.topsongsselenagomez.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.garmezo.topsongsselenagomez.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static AudioCacheMap read(Context context, String file) throws IOException {
        // The delete callback is null. Entries past the capacity are still dropped while reading
        // and their files deleted, but no one is told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        InputStream in = context.openFileInput(file);
        try {
            map.read(in);
        } finally {
            // The stream is closed even when parsing fails.
            in.close();
        }
        return map;
    }
}
