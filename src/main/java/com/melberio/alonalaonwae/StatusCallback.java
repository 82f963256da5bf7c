package com.melberio.alonalaonwae;

/**
 * Told of each change of an item's status in an {@link AudioCacheMap}.
 */
public interface StatusCallback {
    void onStatusChanged(String key, CacheItem.Status status);
}
