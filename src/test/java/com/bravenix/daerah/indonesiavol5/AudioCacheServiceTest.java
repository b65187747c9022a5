/*
 * Robolectric tests that drive AudioCacheService through its intents and its bound methods,
 * checking item state, status broadcasts and the saving and loading of the cache file. Saving and
 * loading run in separate AudioCacheSaver and AudioCacheLoader services. A command only queues
 * such a service, and the helpers start it with startNext and then call finish with its name, so
 * each test steps through the jobs in order by hand. The two pipe tests instead stop a job part
 * way and wait for its CANCELLED broadcast with awaitBroadcast.
 */
package com.bravenix.daerah.indonesiavol5;

import static com.bravenix.daerah.indonesiavol5.ServiceTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action, extra and broadcast name in these tests is built on this prefix.
     */
    private static final String PREFIX = "com.bravenix.daerah.indonesiavol5.";
    private static final String A = "https://audio.test/a.mp3";
    private static final String B = "https://audio.test/b.mp3";
    /**
     * File name expected when SAVE_CACHE or LOAD_CACHE carries a null FILENAME extra.
     */
    private static final String DEFAULT_FILE = "com.bravenix.daerah.indonesiavol5_cache.dat";

    /**
     * Builds an intent for one AudioCache action; the FILENAME extra is always put, even when
     * null, which the tests use to ask for the default file.
     */
    private static Intent intent(String action, String fileName) {
        return new Intent(app(), AudioCacheService.class).setAction(PREFIX + "AudioCache.action." + action)
                .putExtra(PREFIX + "extra.FILENAME", fileName);
    }

    /**
     * Creates the service and delivers one START with start id 1, so later commands in a test use
     * ids from 2 up.
     */
    private static ServiceController<AudioCacheService> start() {
        return Robolectric.buildService(AudioCacheService.class, intent("START", null)).create().startCommand(0, 1);
    }

    /**
     * Flattens an item into status, progress, path and downloaded so two items compare with one
     * assertEquals; getItem must answer an item even for an unknown uri, as the empty-item test
     * shows.
     */
    private static List<Object> itemOf(AudioCacheStore store, String uri) {
        CacheItem item = store.getItem(uri);
        return Arrays.asList(item.status, item.progress, item.filePath, item.downloaded);
    }

    /** A running service with two items whose cache is saved to the file, as SAVE_CACHE does. */
    private static AudioCacheService savedService(String fileName) {
        AudioCacheService service = start().get();
        service.setFilePath(A, service.generatePath(A));
        // A ends fully cached, while B stays mid-download at 30, so both kinds of item go through
        // the file.
        service.setDownloaded(A, true);
        service.setProgressAndStatus(A, 100, CacheItem.DownloadStatus.DOWNLOADED);
        service.setProgressAndStatus(B, 30, CacheItem.DownloadStatus.DOWNLOADING);
        // SAVE_CACHE only queues the saver; nothing is written until startNext starts it and
        // finish is called for it.
        service.onStartCommand(intent("SAVE_CACHE", fileName), 0, 2);
        startNext(AudioCacheSaver.class);
        finish("AudioCacheSaver");
        return service;
    }

    /**
     * Same three steps as the save: queue LOAD_CACHE, start the loader, then finish it.
     */
    private static void load(AudioCacheService service, String fileName) {
        service.onStartCommand(intent("LOAD_CACHE", fileName), 0, 3);
        startNext(AudioCacheLoader.class);
        finish("AudioCacheLoader");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientSetsAndReadsItemsAndHearsEachStatusChange() {
        ServiceController<AudioCacheService> controller = start();
        // onBind answers a ServiceBinder, and its getService must be the very instance the
        // controller built, hence assertSame.
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(intent("START", null))).getService();
        assertSame(controller.get(), service);
        List<String> heard = new ArrayList<String>();
        // heard is checked before the looper runs, so the setters must call the listener at once;
        // each call records the uri and the status name.
        service.setListener((fileName, status) -> heard.add(fileName + " " + status));

        String path = service.generatePath(A);
        service.setFilePath(A, path);
        service.setProgressAndStatus(A, 40, CacheItem.DownloadStatus.DOWNLOADING);
        service.setProgress(A, 100);
        service.setDownloaded(A, true);
        service.setStatus(A, CacheItem.DownloadStatus.DOWNLOADED);

        assertEquals(Arrays.asList(CacheItem.DownloadStatus.DOWNLOADED, 100, path, true), itemOf(service, A));
        assertTrue(service.hasItem(A));
        assertTrue(service.isCached(A));
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, service.getStatus(A));
        assertEquals(path, service.getFilePath(A));
        assertEquals(new File(path).getName(), service.getFileName(A));
        // setProgress, setDownloaded and setFilePath add no entry, so only the two status setters
        // are heard.
        assertEquals(Arrays.asList(A + " DOWNLOADING", A + " DOWNLOADED"), heard);
        // The main looper is idled first, because the STATUS_CHANGE broadcast can be read only
        // after it has run.
        shadowOf(Looper.getMainLooper()).idle();
        Intent change = lastBroadcast(PREFIX + "AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("DOWNLOADED", change.getStringExtra(PREFIX + "extra.STATUS"));
        assertEquals(A, change.getStringExtra(PREFIX + "extra.FILE"));
    }

    @Test
    public void unknownUrisAnswerEmptyAndSettersCreateItemsWithPathsOfTheirOwn() {
        AudioCacheService service = start().get();

        // A fresh AudioCacheMap answers the same empty item, so the service adds nothing of its
        // own for an unknown uri.
        assertEquals(itemOf(new AudioCacheMap(), A), itemOf(service, A));
        assertEquals(Arrays.asList(CacheItem.DownloadStatus.NONE, 0, "", false), itemOf(service, A));
        assertEquals(Arrays.asList(false, false, CacheItem.DownloadStatus.NONE, "", ""),
                Arrays.asList(service.hasItem(A), service.isCached(A), service.getStatus(A), service.getFilePath(A), service.getFileName(A)));

        // Any setter creates the item: afterwards hasItem is true, but isCached stays false.
        service.setProgress(A, 5);
        assertTrue(service.hasItem(A));
        assertFalse(service.isCached(A));
        // generatePath puts every file directly in the cache directory and gives different uris
        // different paths.
        assertEquals(new File(service.getCacheDirectory()), new File(service.generatePath(A)).getParentFile());
        assertNotEquals(service.generatePath(A), service.generatePath(B));
    }

    @Test
    public void setItemIntentSetsPathAndStatus() {
        ServiceController<AudioCacheService> controller = start();
        // SET_ITEM carries uri, path and status by name; the status string becomes a
        // DownloadStatus.
        controller.get().onStartCommand(intent("SET_ITEM", null).putExtra(PREFIX + "extra.FROM_URI", A)
                .putExtra(PREFIX + "extra.TO_PATH", "/cache/a.mp3").putExtra(PREFIX + "extra.STATUS", "QUEUED"), 0, 2);

        assertEquals("/cache/a.mp3", controller.get().getFilePath(A));
        assertEquals(CacheItem.DownloadStatus.QUEUED, controller.get().getStatus(A));
    }

    @Test
    public void saveCacheWritesTheMapToTheDefaultFile() {
        savedService(null);

        assertEquals(DEFAULT_FILE, lastBroadcast(PREFIX + "AudioCache.broadcast.SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        // getFileStreamPath resolves the name in the app's files directory, where the saver wrote.
        assertTrue(app().getFileStreamPath(DEFAULT_FILE).length() > 0);
    }

    @Test
    public void loadCacheReplacesTheMapWithEverySavedItem() {
        AudioCacheService saved = savedService(null);
        // A second service starts with an empty map, so what it answers after the load can only
        // have come from the file.
        AudioCacheService service = start().get();

        load(service, null);

        assertEquals(DEFAULT_FILE, lastBroadcast(PREFIX + "AudioCache.broadcast.LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertEquals(saved.getCacheDirectory(), service.getCacheDirectory());
        assertEquals(itemOf(saved, A), itemOf(service, A));
        assertEquals(itemOf(saved, B), itemOf(service, B));
        service.setStatus(B, CacheItem.DownloadStatus.CANCELLED); // the listener is attached to the loaded map
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED", lastBroadcast(PREFIX + "AudioCache.broadcast.STATUS_CHANGE").getStringExtra(PREFIX + "extra.STATUS"));
    }

    @Test
    public void loadOfMissingOrCutShortFileBroadcastsError() throws Exception {
        // cut.dat first gets a complete save, so the second load fails only because of the byte
        // cut below.
        AudioCacheService service = savedService("cut.dat");
        load(service, "missing.dat");
        assertNotNull(lastBroadcast(PREFIX + "AudioCache.broadcast.ERROR"));
        // Clears the first ERROR so the next check sees only the one the cut file causes.
        shadowOf(app()).clearBroadcastIntents();

        RandomAccessFile file = new RandomAccessFile(app().getFileStreamPath("cut.dat"), "rw");
        // Drops the last byte, so the reader runs out inside the final item.
        file.setLength(file.length() - 1);
        file.close();
        load(service, "cut.dat");
        assertNotNull(lastBroadcast(PREFIX + "AudioCache.broadcast.ERROR"));
        // A failed load sends no LOADED at all.
        assertNull(lastBroadcast(PREFIX + "AudioCache.broadcast.LOADED"));
    }

    @Test
    public void loadAskedForDuringSaveWaitsForTheSave() {
        AudioCacheService service = start().get();
        // One item gives the save something to write.
        service.setStatus(A, CacheItem.DownloadStatus.READY);
        service.onStartCommand(intent("SAVE_CACHE", "c.dat"), 0, 2);
        // Both commands arrive before either job runs.
        service.onStartCommand(intent("LOAD_CACHE", "c.dat"), 0, 3);

        startNext(AudioCacheSaver.class);
        assertNull(shadowOf(app()).getNextStartedService()); // the load waits
        finish("AudioCacheSaver");
        startNext(AudioCacheLoader.class);
        finish("AudioCacheLoader");

        // The load reads the file that the save has just written.
        assertEquals("c.dat", lastBroadcast(PREFIX + "AudioCache.broadcast.LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
    }

    @Test
    public void destroySavesTheLoadedCacheBackToItsFile() {
        savedService("d.dat");
        ServiceController<AudioCacheService> controller = start();
        load(controller.get(), "d.dat");
        // c.mp3 exists only in the loaded map, so finding it after a restart shows that onDestroy
        // saved to d.dat.
        controller.get().setStatus("https://audio.test/c.mp3", CacheItem.DownloadStatus.QUEUED);

        // Destroying only queues a saver, which runs once it is started below.
        controller.destroy();
        startNext(AudioCacheSaver.class);
        finish("AudioCacheSaver");

        AudioCacheService service = start().get();
        load(service, "d.dat");
        assertEquals(CacheItem.DownloadStatus.QUEUED, service.getStatus("https://audio.test/c.mp3"));
        // Items from the first save survive the second round trip too.
        assertTrue(service.isCached(A));
    }

    /** The file is a pipe that the test feeds, so the loader is stopped in the middle of its read. */
    @Test
    public void loaderStoppedMidReadAnswersCancelled() throws Exception {
        // Three items with two-letter uris and no path, so each has the same fixed length in the
        // written bytes.
        AudioCacheMap map = new AudioCacheMap();
        for (String uri : new String[] {"u1", "u2", "u3"}) {
            map.setStatus(uri, CacheItem.DownloadStatus.NONE);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The AtomicBoolean is new and so false, and write runs to the end.
        map.write(new DataOutputStream(bytes), new AtomicBoolean());
        // DataOutputStream's writeUTF writes 2 length bytes plus the text, so u1 takes 4 and NONE
        // 6; add an int of 4, 2 for the empty path and 1 for the boolean, 17 bytes per item.
        int itemLength = 4 + 6 + 4 + 2 + 1; // uri, status, progress, empty path, downloaded
        File pipe = app().getFileStreamPath("pipe.dat");
        // A named pipe makes the loader's reads wait for the test's writes, so the test decides
        // where the stop falls.
        mkfifo(pipe);
        AudioCacheService service = start().get();
        service.onStartCommand(intent("LOAD_CACHE", "pipe.dat"), 0, 2);
        ServiceController<AudioCacheLoader> loader = startNext(AudioCacheLoader.class);

        OutputStream out = new FileOutputStream(pipe); // returns once the loader opened the file
        try {
            // Sends everything except the last two items, 34 bytes short of the whole.
            out.write(bytes.toByteArray(), 0, bytes.size() - 2 * itemLength);
            out.flush();
            // Stops the loader while it waits for the second item.
            loader.destroy();
            try {
                out.write(bytes.toByteArray(), bytes.size() - 2 * itemLength, itemLength); // the last item never comes
            } catch (IOException e) {
                // the loader stopped before it read the part written before, and closed the pipe
            }
            // The cancelled load still reports the file name it was given.
            assertEquals("pipe.dat", awaitBroadcast(PREFIX + "AudioCache.broadcast.CANCELLED").getStringExtra(PREFIX + "extra.FILENAME"));
        } finally {
            out.close();
        }
    }

    @Test
    public void saverStoppedMidWriteAnswersCancelled() throws Exception {
        AudioCacheService service = start().get();
        AudioCacheMap map = new AudioCacheMap();
        for (int i = 0; i < 200000; i++) { // far more than a pipe holds, even with 64 KB pages
            map.setStatus("u" + i, CacheItem.DownloadStatus.NONE);
        }
        // Puts the large map straight into the service's field so the saver has it to write.
        service.audioCache = map;
        File pipe = app().getFileStreamPath("pipe.dat");
        mkfifo(pipe);
        service.onStartCommand(intent("SAVE_CACHE", "pipe.dat"), 0, 2);
        ServiceController<AudioCacheSaver> saver = startNext(AudioCacheSaver.class);

        InputStream in = new FileInputStream(pipe); // returns once the saver opened the file
        // Stopped while its write waits on the full pipe.
        saver.destroy();
        byte[] buffer = new byte[8192];
        int count, written = 0;
        // Reads until end of file, which comes once the saver has closed its side.
        while ((count = in.read(buffer)) != -1) {
            written += count; // what was written before the stop
        }
        in.close();

        assertEquals("pipe.dat", awaitBroadcast(PREFIX + "AudioCache.broadcast.CANCELLED").getStringExtra(PREFIX + "extra.FILENAME"));
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        map.write(new DataOutputStream(whole), new AtomicBoolean());
        // Fewer bytes than a whole write shows that the saver quit early, and no SAVED follows.
        assertTrue(written < whole.size());
        assertNull(lastBroadcast(PREFIX + "AudioCache.broadcast.SAVED"));
    }
}
