/*
 * Callback through which AudioCacheMap reports a url's new status, once per actual change.
 */
package com.cyteRel;

import com.cyteRel.CacheItem.CacheItemStatus;

/**
 * Told of every status change of a cache item.
 */
public interface AudioCacheListener {

    void onStatusChanged(String id, CacheItemStatus status);
}
