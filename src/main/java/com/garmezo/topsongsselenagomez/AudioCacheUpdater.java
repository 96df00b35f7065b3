/*
 * Background service that marks one track as downloaded in a cache index file. It works on the
 * registered map when there is one, so the live index and the file agree, and otherwise on a map
 * loaded from the file or created for it. The outcome goes out as a local broadcast carrying the
 * request's key, and on success its path and autoplay extras as well.
 */
package com.garmezo.topsongsselenagomez;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records in the cache file AUDIO_CACHE_FILENAME, which is not the current one,
 * that KEY is downloaded at PATH: in its registered map, or else in the map read from the file.
 * Then it broadcasts SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY.
 * Started in the foreground; it stops when no request is left.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses the same notification and id as AudioCacheSaver.
        startForeground(R.id.audio_download_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and no broadcast is sent.
        if (!"com.garmezo.topsongsselenagomez.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String file = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.KEY");
        String path = intent.getStringExtra("com.garmezo.topsongsselenagomez.extra.PATH");
        // The SAVED broadcast is built before the update so the request's extras can be copied
        // onto it; an error replaces it.
        Intent broadcast = new Intent("com.garmezo.topsongsselenagomez.AudioCacheUpdater.broadcast.SAVED");
        broadcast.putExtra("com.garmezo.topsongsselenagomez.extra.PATH", path);
        broadcast.putExtra("com.garmezo.topsongsselenagomez.extra.AUTOPLAY",
                intent.getBooleanExtra("com.garmezo.topsongsselenagomez.extra.AUTOPLAY", false));
        broadcast.putExtra("com.garmezo.topsongsselenagomez.extra.AUTOPLAY_INTENT",
                (PendingIntent) intent.getParcelableExtra("com.garmezo.topsongsselenagomez.extra.AUTOPLAY_INTENT"));
        try {
            AudioCacheMap map = AudioCacheService.getCache(file);
            // A map read here is not registered, so the change reaches only the file.
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, file);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map, so the saved file holds only this entry.
                    map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
            }
            // The path and the downloaded flag are set before the state, so a statusListener told
            // of DOWNLOADED already sees them.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, file, map);
        } catch (IOException | RuntimeException e) {
            // The fresh ERROR intent does not carry PATH, AUTOPLAY or AUTOPLAY_INTENT; only KEY is
            // added below.
            broadcast = new Intent("com.garmezo.topsongsselenagomez.AudioCacheUpdater.broadcast.ERROR");
        }
        // The category and KEY are added to whichever broadcast was kept.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garmezo.topsongsselenagomez.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
