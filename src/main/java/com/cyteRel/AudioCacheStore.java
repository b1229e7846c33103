/*
 * Contract for per-url cache state, where every id is a track url. Reads of an unknown url give
 * blank values, so hasItem is the only way to tell a known url from one that merely reads as
 * blank.
 */
package com.cyteRel;

import com.cyteRel.CacheItem.CacheItemStatus;

/**
 * The audio cache: one item per url, with its download status, playback progress and cached file.
 */
public interface AudioCacheStore {

    void setProgress(String id, int progress);

    /**
     * Sets both values in one call: the progress first, then the status.
     */
    void setStatusAt(String id, int progress, CacheItemStatus status);

    /** A change of status is reported to the listener. */
    void setStatus(String id, CacheItemStatus status);

    void setFilePath(String id, String path);

    void setDownloaded(String id, boolean isDownloaded);

    /**
     * In AudioCacheMap this is true only for ids a setter or a loaded parcel has added; getters
     * never add one.
     */
    boolean hasItem(String id);

    boolean isDownloaded(String id);

    /** NONE for an unknown url. */
    CacheItemStatus getStatus(String id);

    /** "" for an unknown url. */
    String getFilePath(String id);

    /** The name of the item's cached file, "" when it has none. */
    String getItemName(String id);

    /** The folder that holds the cached files. */
    String getCacheDirPath();

    /** A path in the cache folder for the url's file. */
    String createFilePath(String id);

    /** CacheItem.empty() for an unknown url. */
    CacheItem getItem(String id);

    void setListener(AudioCacheListener listener);
}
