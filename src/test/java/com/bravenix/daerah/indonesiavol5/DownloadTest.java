/*
 * Robolectric tests of the DOWNLOAD and DELETE commands of AudioCacheService against a local HTTP
 * server, checking the cached file, the item's status and the broadcasts. Each download runs in a
 * FileDownloader service that a test starts with startNext and ends with finish, while deletes are
 * awaited as broadcasts. The server has three paths: an audio file, an HTML page and a slow audio
 * stream whose stages are driven by three latches. java.io.tmpdir is moved to the app's cache for
 * each test and put back afterwards.
 */
package com.bravenix.daerah.indonesiavol5;

import static com.bravenix.daerah.indonesiavol5.ServiceTests.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String PREFIX = "com.bravenix.daerah.indonesiavol5.";
    private static final byte[] BODY = "ID3 audio bytes".getBytes();

    /**
     * Accept header of the last /song.mp3 request; it is set on the server's thread, hence atomic.
     */
    private final AtomicReference<String> accept = new AtomicReference<String>();
    /**
     * Counts /song.mp3 requests, so a fresh download can be told from a cache hit.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Opened by the slow handler once its first part is out, so the test can stop the downloader
     * mid-body.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    /**
     * Held until the test has stopped the downloader, then lets the slow handler send a second
     * part.
     */
    private final CountDownLatch rest = new CountDownLatch(1);
    /**
     * Opened only in stopServer, so the slow handler waits until then instead of ending the body.
     */
    private final CountDownLatch stopped = new CountDownLatch(1);
    private HttpServer server;
    private String tmpdir;

    @Before
    public void serveFilesAndPointTmpdirAtCache() throws Exception {
        // The old value is kept so that stopServer can put it back.
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app().getCacheDir().getPath()); // as Android does
        // Port 0 takes any free loopback port; url reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.mp3", exchange -> {
            accept.set(exchange.getRequestHeaders().getFirst("Accept"));
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The length is fixed to BODY's, so the body is complete after one write.
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        // Same body, but with an HTML content type, which the download test expects to end as
        // ERROR.
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Length 0 makes the body chunked with no set end, so the client cannot know when it
            // is complete.
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            body.write(BODY);
            body.flush();
            firstPartSent.countDown();
            try {
                // The timeouts keep the handler from hanging for ever if a test fails early.
                rest.await(10, TimeUnit.SECONDS);
                body.write(BODY);
                body.flush();
                stopped.await(30, TimeUnit.SECONDS); // the end of the body never comes while the test runs
            } catch (Exception e) {
                // the client is gone
            }
            exchange.close();
        });
        server.start(); // any other path answers 404
    }

    @After
    public void stopServer() {
        // Frees a slow handler that is still waiting, before the server stops.
        stopped.countDown();
        // Stops at once, with no delay for open exchanges.
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * DOWNLOAD and DELETE carry the uri as FROM_URI; the START intent puts a null there.
     */
    private static Intent intent(String action, String uri) {
        return new Intent(app(), AudioCacheService.class).setAction(PREFIX + "AudioCache.action." + action)
                .putExtra(PREFIX + "extra.FROM_URI", uri);
    }

    private static AudioCacheService start() {
        return Robolectric.buildService(AudioCacheService.class, intent("START", null)).create().startCommand(0, 1).get();
    }

    /**
     * DOWNLOAD only queues a FileDownloader; the file is fetched when startNext and finish run it.
     */
    private static void download(AudioCacheService service, Intent intent) {
        service.onStartCommand(intent, 0, 2);
        startNext(FileDownloader.class);
        finish("FileDownloader");
    }

    /**
     * Collects the STATUS extra of every STATUS_CHANGE broadcast in the order sent, so a test can
     * check the whole sequence.
     */
    private static List<String> statusChanges() {
        List<String> statuses = new ArrayList<String>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if ((PREFIX + "AudioCache.broadcast.STATUS_CHANGE").equals(intent.getAction())) {
                statuses.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheAndMarksItDownloaded() throws Exception {
        AudioCacheService service = start();
        String uri = url("/song.mp3");

        // AUTOPLAY is expected back unchanged on the DOWNLOADED broadcast.
        download(service, intent("DOWNLOAD", uri).putExtra(PREFIX + "extra.AUTOPLAY", true));

        String path = service.getFilePath(uri);
        assertEquals(service.generatePath(uri), path);
        assertEquals(new File(service.getCacheDirectory()), new File(path).getParentFile());
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", accept.get());
        assertTrue(service.isCached(uri));
        // Three status changes, in order, and no others.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges());
        assertEquals(path, lastBroadcast(PREFIX + "AudioCache.broadcast.DOWNLOADING").getStringExtra(PREFIX + "extra.TO_PATH"));
        Intent downloaded = lastBroadcast(PREFIX + "AudioCache.broadcast.DOWNLOADED");
        assertEquals(Arrays.asList(uri, path, true), Arrays.asList(downloaded.getStringExtra(PREFIX + "extra.FROM_URI"),
                downloaded.getStringExtra(PREFIX + "extra.TO_PATH"), downloaded.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false)));
    }

    @Test
    public void secondDownloadFindsTheFileUnlessOverwriteIsAsked() {
        AudioCacheService service = start();
        String uri = url("/song.mp3");
        download(service, intent("DOWNLOAD", uri));

        // With the file present and no OVERWRITE, no downloader starts; the item turns READY and
        // ALREADY_IN_CACHE gives its path.
        service.onStartCommand(intent("DOWNLOAD", uri), 0, 3);
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals(CacheItem.DownloadStatus.READY, service.getStatus(uri));
        assertEquals(service.getFilePath(uri), lastBroadcast(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));

        download(service, intent("DOWNLOAD", uri).putExtra(PREFIX + "extra.OVERWRITE", true));
        // Two requests, the first download and the forced one; the cache hit made none.
        assertEquals(2, requests.get());
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, service.getStatus(uri));
    }

    @Test
    public void httpErrorUnreachableHostOrUnacceptableTypeEndAsErrorWithoutFile() throws Exception {
        // Binding and then closing a socket leaves a loopback port with nothing listening, for the
        // refused-connection case.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        // Three failures: a 404 from the server, an HTML content type and a refused connection.
        for (String uri : new String[] {url("/missing.mp3"), url("/page.html"), "http://127.0.0.1:" + closed.getLocalPort() + "/a.mp3"}) {
            AudioCacheService service = start();
            // Each uri gets a new service and a cleared broadcast list, so the ERROR read below is
            // its own.
            shadowOf(app()).clearBroadcastIntents();

            download(service, intent("DOWNLOAD", uri));

            assertEquals(uri, CacheItem.DownloadStatus.ERROR, service.getStatus(uri));
            // No file is left at the item's path after a failed download.
            assertFalse(uri, new File(service.getFilePath(uri)).exists());
            assertTrue(uri, lastBroadcast(PREFIX + "AudioCache.broadcast.ERROR").getStringExtra(PREFIX + "extra.FILE").length() > 0);
        }
    }

    @Test
    public void downloaderStoppedMidTransferRemovesThePartAndAnswersCancelled() throws Exception {
        AudioCacheService service = start();
        String uri = url("/slow.mp3");
        service.onStartCommand(intent("DOWNLOAD", uri), 0, 2);
        // Threads alive before the downloader starts, so its new worker can be picked out by name
        // below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ServiceController<FileDownloader> downloader = startNext(FileDownloader.class);

        assertTrue(firstPartSent.await(10, TimeUnit.SECONDS));
        // Stops the downloader while it waits for more of the body.
        downloader.destroy();
        // Releases the slow handler to send its second part.
        rest.countDown();
        for (Thread worker : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(worker) && worker.getName().equals("IntentService[FileDownloader]")) {
                worker.join(10000); // its broadcasts are then posted to the main looper
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(uri, lastBroadcast(PREFIX + "FileDownloader.broadcast.CANCELLED").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(CacheItem.DownloadStatus.CANCELLED, service.getStatus(uri));
        // The partly written file is removed.
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFileInTheBackground() throws Exception {
        AudioCacheService service = start();
        String uri = url("/song.mp3");
        download(service, intent("DOWNLOAD", uri));
        String path = service.getFilePath(uri);

        // DELETE starts no service for the test to step, so its result is awaited.
        service.onStartCommand(intent("DELETE", uri), 0, 3);

        Intent deleted = awaitBroadcast(PREFIX + "AudioCache.broadcast.DELETED");
        assertEquals(Arrays.asList(uri, path), Arrays.asList(deleted.getStringExtra(PREFIX + "extra.FROM_URI"), deleted.getStringExtra(PREFIX + "extra.TO_PATH")));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // A deleted item keeps its entry, but turns READY and is no longer cached.
        assertEquals(CacheItem.DownloadStatus.READY, service.getStatus(uri));

        download(service, intent("DOWNLOAD", uri));
        shadowOf(app()).clearBroadcastIntents();
        service.onStartCommand(intent("DELETE", uri), 0, 5);
        service.onDestroy(); // before the delete's result comes back
        // The delete still completes and broadcasts after onDestroy.
        assertEquals(uri, awaitBroadcast(PREFIX + "AudioCache.broadcast.DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void fileThatCannotBeDeletedGivesErrorWithItsPath() throws Exception {
        AudioCacheService service = start();
        File directory = new File(app().getCacheDir(), "full"); // a directory with a file in it isn't deleted
        assertTrue(new File(directory, "inside").mkdirs());
        // The item's path points at the non-empty directory and is marked downloaded, as a cached
        // file would be.
        service.setFilePath("https://audio.test/a.mp3", directory.getPath());
        service.setDownloaded("https://audio.test/a.mp3", true);

        service.onStartCommand(intent("DELETE", "https://audio.test/a.mp3"), 0, 2);

        // The message is the app's unable_to_delete_file string filled in with the path.
        assertEquals(app().getString(R.string.unable_to_delete_file, directory.getPath()),
                awaitBroadcast(PREFIX + "AudioCache.broadcast.ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertTrue(directory.exists());
    }
}
