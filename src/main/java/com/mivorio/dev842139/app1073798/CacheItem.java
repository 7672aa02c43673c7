package com.mivorio.dev842139.app1073798;

import java.io.Serializable;

/**
 * One entry of the download cache, keyed by the track's uri in AudioCacheMap: whether its file
 * was downloaded (pinned), its status, the name of its file in the cache directory and a progress
 * value. Saved with the map.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum CacheItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The file was downloaded completely. */
    public boolean pinned;

    public CacheItemStatus status = CacheItemStatus.NONE;

    /** Name of the file in the cache directory; empty when none was assigned. */
    public String fileName = "";

    public int progress;

    /**
     * A new item with no file, status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
