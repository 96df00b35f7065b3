/*
 * Read-only queries on a cache of tracks keyed by uri, plus a listener that AudioCacheMap.setState
 * calls when a uri's CacheState changes.
 */
package com.garmezo.topsongsselenagomez;

/**
 * What a cache of downloaded tracks tells about a track, by its uri.
 */
public interface AudioCacheInterface {

    interface AudioCacheStatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }

    boolean isDownloaded(String uri);

    String getLabel(String uri);
}
