/*
 * Declares what a cache of audio download records keyed by a uri string offers: setters for a
 * record's progress, status, path and downloaded flag, getters to query them, a listener hook for
 * status changes and a way to derive a storage path.
 */
package com.bravenix.daerah.indonesiavol5;

/**
 * Audio files by uri: their download status and progress, and where they are stored.
 */
public interface AudioCacheStore {
    CacheItem getItem(String id);

    String getCacheDirectory();

    void setListener(StatusListener l);

    void setProgress(String id, int progress);

    void setProgressAndStatus(String id, int progress, CacheItem.DownloadStatus status);

    void setStatus(String id, CacheItem.DownloadStatus status);

    void setFilePath(String id, String filePath);

    void setDownloaded(String id, boolean downloaded);

    boolean hasItem(String id);

    boolean isCached(String id);

    CacheItem.DownloadStatus getStatus(String uri);

    String getFilePath(String id);

    String getFileName(String id);

    String generatePath(String id);
}
