/*
 * A plain mutable record of one cached audio file and its binary form, whose fields start as NONE,
 * zero, an empty path and not downloaded.
 */
package com.bravenix.daerah.indonesiavol5;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One audio file of the cache: its download status and progress, where it is stored and whether
 * it has been downloaded.
 */
public class CacheItem {
    public enum DownloadStatus {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public DownloadStatus status = DownloadStatus.NONE;
    public int progress;
    public String filePath = "";
    public boolean downloaded;

    /**
     * The answer for a uri that has no item.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * The field order here must match read: status by enum name, then progress, path and the flag.
     */
    void write(DataOutputStream out) throws IOException {
        out.writeUTF(status.name());
        out.writeInt(progress);
        out.writeUTF(filePath);
        out.writeBoolean(downloaded);
    }

    static CacheItem read(DataInputStream in) throws IOException {
        CacheItem item = new CacheItem();
        // valueOf throws IllegalArgumentException on a name that is not in DownloadStatus, so
        // renaming a constant makes data written with the old name unreadable.
        item.status = DownloadStatus.valueOf(in.readUTF());
        item.progress = in.readInt();
        item.filePath = in.readUTF();
        item.downloaded = in.readBoolean();
        return item;
    }
}
