/*
 * Models an immutable playlist of tracks and the two ways one is produced. Builder collects tracks
 * from parallel string arrays, and build copies them into a Playlist. StoredFile writes a playlist
 * to a stream with a timestamp and reads one back from a private file, and the
 * Playlist(StoredFile, Context) constructor turns that result into a Playlist. Both helpers carry
 * a volatile state that another thread may set to CANCELLED, and their loops check it between
 * tracks and stop early. The byte layouts of write and read must stay in step field for field.
 */
package com.bravenix.daerah.indonesiavol5;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. It is made by a Builder, which expands the tracks from string
 * arrays, or read back from the app's private file by a StoredFile.
 */
public class Playlist {
    public final String id;
    public final String name;
    public final String path;
    public final String type;
    public final String title;
    public final int size;
    public final List<Track> tracks;

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    private Playlist(String id, String name, String path, String type, String title, int size, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.type = type;
        this.title = title;
        this.size = size;
        // The tracks are copied and wrapped, so later changes to a Builder's or StoredFile's list
        // don't reach a built playlist, and callers cannot modify tracks.
        this.tracks = Collections.unmodifiableList(new ArrayList<Track>(tracks));
    }

    /**
     * The playlist read from a file.
     */
    public Playlist(StoredFile file, Context context) {
        // This takes whatever the StoredFile holds, which after a cancelled or failed read is a
        // partial track list, so the caller checks the state first.
        this(file.id, file.name, file.path, file.type, file.title, file.size, file.tracks);
    }

    /**
     * A playlist in the app's private file, with the time it was written. The state is written
     * from the main thread to stop a read or write that is under way: both look at it between
     * records.
     */
    public static class StoredFile {
        public enum State { NEW, READING, READ, WRITING, WRITTEN, FAILED, CANCELLED }

        public volatile State state = State.NEW;
        public long timestamp; // ms since the epoch

        private String id = "";
        private String name = "";
        private String path = "";
        private String type = "";
        private String title = "";
        private int size;
        private final List<Track> tracks = new ArrayList<Track>();

        /**
         * A file to read.
         */
        public StoredFile() {
        }

        /**
         * A file to write.
         */
        public StoredFile(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            path = playlist.path;
            type = playlist.type;
            title = playlist.title;
            size = playlist.size;
            tracks.addAll(playlist.tracks);
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file is missing and IOException when it can't be
         * read. A file cut short leaves the state FAILED, and a cancelled read CANCELLED.
         */
        public void read(Context context, String filename) throws IOException {
            // A FileNotFoundException from openFileInput leaves the state at READING, because it
            // is thrown before the try is entered.
            state = State.READING;
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                timestamp = in.readLong();
                id = in.readUTF();
                name = in.readUTF();
                path = in.readUTF();
                type = in.readUTF();
                title = in.readUTF();
                size = in.readInt();
                // The cancel check runs before each track, so a cancel leaves the state CANCELLED
                // with the tracks read so far and skips READ. A count of zero or less reads none
                // and goes straight to READ.
                for (int count = in.readInt(); count > 0; count--) {
                    if (isCancelled()) {
                        return;
                    }
                    // Arguments are evaluated left to right, so the four strings are read in the
                    // order write wrote them: file, title, description, type.
                    tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                state = State.READ;
            } catch (EOFException e) {
                // Only EOFException is caught here, so other read errors reach the caller with the
                // state still READING.
                state = State.FAILED; // the file was not written to the end
            } finally { // always need to close the stream
                in.close();
            }
        }

        /**
         * Writes the playlist with the time of writing. A cancelled write throws IOException, so
         * that it doesn't end as WRITTEN.
         */
        public void write(DataOutputStream out) throws IOException {
            // The timestamp is taken at write time and stored first, so a reader can judge the
            // file's age before reading anything else.
            timestamp = System.currentTimeMillis();
            out.writeLong(timestamp);
            out.writeUTF(id);
            out.writeUTF(name);
            out.writeUTF(path);
            out.writeUTF(type);
            out.writeUTF(title);
            out.writeInt(size);
            // The track count comes before the tracks, matching the counted loop in read.
            out.writeInt(tracks.size());
            for (Track track : tracks) {
                if (isCancelled()) {
                    throw new IOException("Writing of the playlist was cancelled");
                }
                out.writeUTF(track.file);
                out.writeUTF(track.title);
                out.writeUTF(track.description);
                out.writeUTF(track.type);
            }
        }
    }

    /**
     * Makes a playlist with one track for each index of the arrays given to expand. cancel() may
     * be called from the main thread while expand runs: expand looks at the state between tracks.
     */
    public static class Builder {
        public enum State { PENDING, EXPANDING, CANCELLED }

        public volatile State state = State.PENDING;

        private final String id;
        private final String name;
        public String path = "";
        public String type = "";
        public String title = "";
        public int size;
        private final List<Track> tracks = new ArrayList<Track>();

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * The arrays are read by index up to files.length, so the other three must be at least
         * that long or ArrayIndexOutOfBoundsException is thrown. Tracks are appended, so calling
         * expand twice adds both sets, and a builder that is already CANCELLED stays so and adds
         * nothing.
         */
        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == State.PENDING) {
                state = State.EXPANDING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            // build can also be called after a cancel, and then holds only the tracks added so
            // far, so callers check isCancelled.
            return new Playlist(id, name, path, type, title, size, tracks);
        }
    }
}
