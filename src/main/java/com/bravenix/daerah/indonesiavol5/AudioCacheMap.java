/*
 * Holds the per-uri download records of the audio cache and turns them into a compact binary form
 * and back. Setters go through item, which creates a record on first use. Getters go through
 * getItem, which answers with a new default record and never adds one, so reads leave the map
 * unchanged. write and read define the one byte layout used in the saver and loader files and
 * inside Parcels, where writeToParcel wraps it in a byte array. A status change is passed to the
 * single listener, if one is set.
 */
package com.bravenix.daerah.indonesiavol5;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AudioCacheStore keeping its items in memory by uri. A setter on an unknown uri creates the item.
 * The map travels in intents as a Parcelable, and AudioCacheSaver and AudioCacheLoader store it in
 * a file in the same form.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    /**
     * This is a shared instance, so any setter called on it adds items to this one object, and
     * every holder sees those changes.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

    /**
     * Android points java.io.tmpdir at the app's cache directory, so the map can name a directory
     * of the app's own without a Context.
     */
    private String cacheDirectory = new File(System.getProperty("java.io.tmpdir"), "audio").getPath();

    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Gets or creates the record for id. Only setters call it, so only writes add keys, and a null
     * id is stored under the HashMap null key.
     */
    private CacheItem item(String id) {
        CacheItem item = items.get(id);
        if (item == null) {
            item = new CacheItem();
            items.put(id, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String id) {
        // An unknown id gets a new empty CacheItem on each call, so changes made to that returned
        // object are not kept.
        return hasItem(id) ? items.get(id) : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return cacheDirectory;
    }

    @Override
    public void setListener(StatusListener l) {
        listener = l;
    }

    @Override
    public void setProgress(String id, int progress) {
        item(id).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String id, int progress, CacheItem.DownloadStatus status) {
        // Progress is stored before the status, so a listener notified by setStatus already sees
        // the new progress through getItem.
        setProgress(id, progress);
        setStatus(id, status);
    }

    @Override
    public void setStatus(String id, CacheItem.DownloadStatus status) {
        // The listener runs on the caller's thread after the item is updated, and it fires even
        // when the status has not changed.
        item(id).status = status;
        if (listener != null) {
            listener.onStatusChanged(id, status);
        }
    }

    @Override
    public void setFilePath(String id, String filePath) {
        item(id).filePath = filePath;
    }

    @Override
    public void setDownloaded(String id, boolean downloaded) {
        item(id).downloaded = downloaded;
    }

    @Override
    public boolean hasItem(String id) {
        return items.containsKey(id);
    }

    @Override
    public boolean isCached(String id) {
        // An unknown id gives false through the empty item.
        return getItem(id).downloaded;
    }

    @Override
    public CacheItem.DownloadStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getFilePath(String id) {
        return getItem(id).filePath;
    }

    @Override
    public String getFileName(String id) {
        // For an unknown id the path is the empty string, so the name is empty too.
        return new File(getFilePath(id)).getName();
    }

    /**
     * The name is a UUID made from the uri, so each uri has a file of its own.
     */
    @Override
    public String generatePath(String id) {
        // nameUUIDFromBytes makes a version 3 UUID from the MD5 of the bytes, so the same id
        // always maps to the same path, across runs too.
        return new File(cacheDirectory, UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)).toString()).getPath();
    }

    /**
     * Writes the directory and the items, and stops between items once cancelled is set.
     */
    void write(DataOutputStream out, AtomicBoolean cancelled) throws IOException {
        // The layout is the directory, then the item count, then a key and an item for each entry.
        // The count is written before the loop, so a cancelled write leaves fewer entries than the
        // count says.
        out.writeUTF(cacheDirectory);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (cancelled.get()) {
                break;
            }
            out.writeUTF(entry.getKey());
            entry.getValue().write(out);
        }
    }

    /**
     * Reads what write wrote, and stops between items once cancelled is set. A file cut short
     * throws EOFException.
     */
    static AudioCacheMap read(DataInputStream in, AtomicBoolean cancelled) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        map.cacheDirectory = in.readUTF();
        // Entries are put in file order, so a repeated key keeps the last item read. A count of
        // zero or less reads no entries.
        for (int count = in.readInt(); count > 0 && !cancelled.get(); count--) {
            map.items.put(in.readUTF(), CacheItem.read(in));
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole map is turned into bytes first, so the Parcel holds one byte array in the same
        // layout as the files. The new flag is never set, so the write always runs to the end.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes), new AtomicBoolean());
        } catch (IOException e) {
            throw new IllegalStateException(e); // a ByteArrayOutputStream doesn't throw
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // The new flag is never set, so the whole array is read back.
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())), new AtomicBoolean());
            } catch (IOException e) {
                throw new IllegalStateException(e); // only what writeToParcel wrote is read
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
