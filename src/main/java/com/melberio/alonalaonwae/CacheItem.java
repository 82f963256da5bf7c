package com.melberio.alonalaonwae;

/**
 * One entry of an {@link AudioCacheMap}: the cached file's name in the cache folder, its size, its
 * status and whether it is pinned.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "";
    int size;
    Status status = Status.READY;
    boolean pinned;

    /** The item of a key that is not there. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.size = size;
        item.status = status;
        item.pinned = pinned;
        return item;
    }
}
