package com.garmezo.topsongsselenagomez;

/**
 * One entry of an AudioCacheMap, keyed there by the track's uri. AudioCacheMap hands out copies.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * True while the downloaded file at path belongs to the cache.
     */
    public boolean cached;
    public String path = "";
    public CacheState state = CacheState.NONE;
    /**
     * Saved playback position in milliseconds.
     */
    public int value;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.path = path;
        item.state = state;
        item.value = value;
        return item;
    }
}
