package com.mivorio.dev842139.app1073798;

/**
 * The download cache as its users see it; AudioCacheService implements it.
 */
public interface AudioCacheManager {

    /**
     * Told of every change of a cache item's status (or of its downloaded flag).
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }
}
