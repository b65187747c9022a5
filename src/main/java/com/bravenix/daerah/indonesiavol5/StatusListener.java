/*
 * Single-method callback, so a lambda can serve as the listener.
 */
package com.bravenix.daerah.indonesiavol5;

/**
 * Told of each status change of an item of an AudioCacheStore.
 */
public interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.DownloadStatus status);
}
