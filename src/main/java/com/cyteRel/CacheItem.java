/*
 * Mutable record of one url's cache state, written directly by AudioCacheMap and parcelled by it
 * field by field.
 */
package com.cyteRel;

/**
 * The cache state of one url.
 */
public class CacheItem {

    public enum CacheItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheItemStatus status = CacheItemStatus.NONE;
    public boolean downloaded;
    /** Playback position in ms. */
    public int progress;
    /** The cached file, "" when none was made. */
    public String filePath = "";

    /**
     * A new item with no status, no file and no progress.
     */
    public static CacheItem empty() {
        // Each call returns a new object, so no two callers ever share a blank.
        return new CacheItem();
    }
}
