package com.garmezo.topsongsselenagomez;

/**
 * Observer of the cache that a screen holds while it is connected to AudioCacheService.
 */
public class CacheObserver {
}
