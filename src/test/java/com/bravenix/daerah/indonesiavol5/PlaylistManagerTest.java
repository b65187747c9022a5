/*
 * Robolectric tests that drive PlaylistManager with save, load, expand and cancel intents, then
 * check the status from readStatus, the broadcasts it sent and the static current playlist. Most
 * tests start the service and then call finish, which runs the worker's queue and delivers
 * broadcasts before anything is asserted. The cancel tests swap the playlist file for a named
 * pipe. The test then controls when bytes flow and can send ACTION_CANCEL while the worker is
 * blocked mid-read or mid-write. Tests share the static current playlist, reset before each one,
 * and the app's private files.
 */
package com.bravenix.daerah.indonesiavol5;

import static com.bravenix.daerah.indonesiavol5.PlaylistManager.*;
import static com.bravenix.daerah.indonesiavol5.ServiceTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    @Before
    public void noCurrentPlaylist() {
        setCurrentPlaylist(null); // static, so it would outlive a test
    }

    /**
     * Passes one array of trackCount copies of "a" as all four track arrays to expand. The header
     * fields are fixed, so two calls give playlists that assertSamePlaylist treats as equal.
     */
    private static Playlist playlist(int trackCount) {
        String[] oneLetter = new String[trackCount];
        Arrays.fill(oneLetter, "a");
        Playlist.Builder builder = new Playlist.Builder("p1", "Daerah");
        builder.path = "/music";
        builder.type = "album";
        builder.title = "Lagu";
        builder.size = 7;
        return builder.expand(oneLetter, oneLetter, oneLetter, oneLetter).build();
    }

    private static Intent intent(String action, String filename) {
        return new Intent(app(), PlaylistManager.class).setAction(action).putExtra(EXTRA_FILENAME, filename);
    }

    /**
     * Runs onStartCommand with startId 1 and returns the instance, so the cancel tests can send
     * later commands (startId 2, 3) to the same service.
     */
    private static PlaylistManager start(Intent intent) {
        return Robolectric.buildService(PlaylistManager.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * Starting and then finishing suits jobs that need nothing from the test while the worker
     * runs.
     */
    private static void run(Intent intent) {
        start(intent);
        finish("PlaylistManager");
    }

    /**
     * Header fields are compared as one list, so a failure shows all six at once; tracks are then
     * compared pairwise by index after the counts match.
     */
    private static void assertSamePlaylist(Playlist expected, Playlist actual) {
        assertEquals(Arrays.asList(expected.id, expected.name, expected.path, expected.type, expected.title, expected.size),
                Arrays.asList(actual.id, actual.name, actual.path, actual.type, actual.title, actual.size));
        assertEquals(expected.tracks.size(), actual.tracks.size());
        for (int i = 0; i < expected.tracks.size(); i++) {
            Playlist.Track e = expected.tracks.get(i), a = actual.tracks.get(i);
            assertEquals(Arrays.asList(e.file, e.title, e.description, e.type), Arrays.asList(a.file, a.title, a.description, a.type));
        }
    }

    /**
     * Uses the newest broadcast of that action, so a test that triggers several errors in turn
     * always checks the latest one.
     */
    private static String statusOf(String broadcast) {
        return lastBroadcast(broadcast).getStringExtra(BROADCAST_EXTRA_STATUS);
    }

    @Test
    public void saveWritesCurrentPlaylistToPrivateFile() {
        setCurrentPlaylist(playlist(2));
        run(intent(ACTION_SAVE, "list.dat"));

        assertEquals(PlaylistStatus.SAVED, readStatus(app()));
        assertEquals("list.dat", lastBroadcast(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
        assertTrue(app().getFileStreamPath("list.dat").length() > 0);
    }

    @Test
    public void loadReadsBackTheSavedPlaylist() {
        Playlist saved = playlist(2);
        setCurrentPlaylist(saved);
        run(intent(ACTION_SAVE, "list.dat"));
        setCurrentPlaylist(null);

        run(intent(ACTION_LOAD, "list.dat"));

        // A playlist that was just loaded reports FRESH, not SAVED, even though it came from a
        // saved file.
        assertEquals(PlaylistStatus.FRESH, readStatus(app()));
        assertEquals("list.dat", lastBroadcast(BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertSamePlaylist(saved, getCurrentPlaylist());
    }

    @Test
    public void expandMakesOneTrackPerArrayIndexThenSaves() {
        // Starting with no tracks means every track after expansion must come from the resource
        // arrays, and the header fields must survive unchanged.
        Playlist current = playlist(0);
        setCurrentPlaylist(current);

        run(intent(ACTION_EXPAND, "expanded.dat").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types));

        assertEquals("p1", lastBroadcast(BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist expanded = getCurrentPlaylist();
        assertEquals(Arrays.asList(current.id, current.name, current.path, current.type, current.title, current.size),
                Arrays.asList(expanded.id, expanded.name, expanded.path, expanded.type, expanded.title, expanded.size));
        Resources resources = app().getResources();
        String[] files = resources.getStringArray(R.array.playlist_files);
        String[] titles = resources.getStringArray(R.array.playlist_titles);
        String[] descriptions = resources.getStringArray(R.array.playlist_descriptions);
        String[] trackTypes = resources.getStringArray(R.array.playlist_track_types);
        // The files array sets the track count; the other three arrays are read at the same index,
        // so they must be at least as long.
        assertEquals(files.length, expanded.tracks.size());
        for (int i = 0; i < files.length; i++) {
            Playlist.Track track = expanded.tracks.get(i);
            assertEquals(Arrays.asList(files[i], titles[i], descriptions[i], trackTypes[i]),
                    Arrays.asList(track.file, track.title, track.description, track.type));
        }
        assertEquals(PlaylistStatus.SAVED, readStatus(app()));
        assertEquals("expanded.dat", lastBroadcast(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
    }

    @Test
    public void jobsWithoutNameOrPlaylistBroadcastErrors() {
        // Empty filename for a load, no current playlist for the expand (cleared by the @Before
        // method), and then none for the save either; each run adds a newer error broadcast.
        run(intent(ACTION_LOAD, ""));
        assertEquals("ERROR_LOADING", statusOf(BROADCAST_ERROR));

        run(intent(ACTION_EXPAND, "list.dat"));
        assertEquals("ERROR_EXPANDING", statusOf(BROADCAST_ERROR));

        run(intent(ACTION_SAVE, "list.dat"));
        assertEquals("ERROR_SAVING", statusOf(BROADCAST_ERROR));
    }

    @Test
    public void loadReportsStaleMissingAndCutShortFilesAsNotLoaded() throws Exception {
        setCurrentPlaylist(playlist(2));
        run(intent(ACTION_SAVE, "list.dat"));
        // Sleeping 20 ms makes the saved file older than the 10 ms maximum age passed to the next
        // load.
        Thread.sleep(20);

        run(intent(ACTION_LOAD, "list.dat").putExtra(EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals("STALE", statusOf(BROADCAST_PLAYLIST_NOT_LOADED));

        run(intent(ACTION_LOAD, "missing.dat"));
        assertEquals("NOT_FOUND", statusOf(BROADCAST_PLAYLIST_NOT_LOADED));

        // Cutting off the last byte leaves the file ending mid-record; the load must fail and must
        // not leave the loading flag set.
        RandomAccessFile file = new RandomAccessFile(app().getFileStreamPath("list.dat"), "rw");
        file.setLength(file.length() - 1);
        file.close();
        run(intent(ACTION_LOAD, "list.dat"));
        assertEquals("ERROR_LOADING", statusOf(BROADCAST_PLAYLIST_NOT_LOADED));
        assertFalse(isLoading(app()));
    }

    /**
     * Polls every 10 ms and gives up silently after 10 s; the caller's next assertion then reports
     * the status it saw.
     */
    private static void awaitStatusOtherThan(PlaylistStatus status) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (readStatus(app()) == status && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
    }

    /**
     * The file is a pipe that the test feeds, so the cancel comes while the worker is reading.
     */
    @Test
    public void cancelStopsLoadAtNextTrackAndLaterExpansions() throws Exception {
        // The three-track playlist is serialised up front so the test can feed it through the pipe
        // in measured pieces.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Playlist.StoredFile(playlist(3)).write(new DataOutputStream(bytes));
        int trackLength = 4 * 3; // four one-letter strings
        File pipe = app().getFileStreamPath("pipe.dat");
        mkfifo(pipe);

        PlaylistManager service = start(intent(ACTION_LOAD, "pipe.dat"));
        OutputStream out = new FileOutputStream(pipe); // returns once the worker opened the file
        try {
            // With 12 bytes per track, this writes everything but the last 24 bytes: the header
            // and the first track, so the worker blocks waiting for the second.
            out.write(bytes.toByteArray(), 0, bytes.size() - 2 * trackLength);
            out.flush();
            assertTrue(isLoading(app()));
            // The cancel reaches the same instance on the test thread while the worker is still
            // inside the load.
            service.onStartCommand(new Intent(ACTION_CANCEL), 0, 2);
            try {
                out.write(bytes.toByteArray(), bytes.size() - 2 * trackLength, trackLength); // the last track never comes
            } catch (IOException e) {
                // the worker stopped before it read the part written before, and closed the pipe
            }
            // The worker runs on its own thread, so the status has to be polled until it leaves
            // LOADING.
            awaitStatusOtherThan(PlaylistStatus.LOADING);
            assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(app())); // before the pipe is closed
        } finally {
            out.close();
        }
        finish("PlaylistManager");
        assertEquals("CANCELLED_LOADING", statusOf(BROADCAST_ERROR));

        // Reusing the instance after the cancel shows that the cancel still holds for a later
        // expand, which ends as CANCELLED_EXPANDING.
        setCurrentPlaylist(playlist(1));
        service.onStartCommand(intent(ACTION_EXPAND, "list.dat"), 0, 3);
        finish("PlaylistManager");
        assertEquals("CANCELLED_EXPANDING", statusOf(BROADCAST_ERROR));
    }

    @Test
    public void cancelledSaveEndsAsErrorNeverSaved() throws Exception {
        // At 12 bytes per track, 200000 tracks come to about 2.4 MB, so the worker is bound to
        // block on a full pipe.
        setCurrentPlaylist(playlist(200000)); // far more than a pipe holds, even with 64 KB pages
        File pipe = app().getFileStreamPath("pipe.dat");
        mkfifo(pipe);

        PlaylistManager service = start(intent(ACTION_SAVE, "pipe.dat"));
        InputStream in = new FileInputStream(pipe); // returns once the worker opened the file
        // The status is SAVING only, not EXPANDING, while the worker is blocked writing into the
        // pipe.
        assertTrue(isSaving(app()));
        assertFalse(isExpanding(app()));
        service.onStartCommand(new Intent(ACTION_CANCEL), 0, 2);
        byte[] buffer = new byte[8192];
        // Reading until end of stream lets the blocked writer go on and notice the cancel; end of
        // stream means the worker closed its end.
        while (in.read(buffer) != -1) {
            ; // drain what was written before the cancel
        }
        in.close();
        finish("PlaylistManager");

        // A cancelled save ends as ERROR_SAVING, not as a cancelled status.
        assertEquals(PlaylistStatus.ERROR_SAVING, readStatus(app()));
        assertEquals("ERROR_SAVING", statusOf(BROADCAST_ERROR));
    }
}
