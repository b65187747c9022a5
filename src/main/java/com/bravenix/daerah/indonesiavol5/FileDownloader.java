/*
 * Downloads one uri per start intent into a local file on the IntentService worker thread and
 * reports each stage by broadcast. onHandleIntent checks the HTTP status and the content type
 * before any file is created, announces DOWNLOADING, and then copies the body in chunks while
 * polling the cancelled flag that onDestroy sets. The finally block closes the file and
 * disconnects, and only after that is the outcome chosen from the error message and the flag.
 * Every broadcast copies FROM_URI, TO_PATH and AUTOPLAY from the request, so receivers can tell
 * which download it concerns.
 */
package com.bravenix.daerah.indonesiavol5;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * IntentService that fetches FROM_URI over HTTP into the file TO_PATH and reports DOWNLOADING as
 * the transfer starts, then DOWNLOADED, CANCELLED (stopped in the middle of the transfer) or
 * ERROR by broadcast. A cancelled or failed transfer leaves no file behind.
 */
public class FileDownloader extends IntentService {
    private volatile boolean cancelled; // set on the main thread by onDestroy

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true; // indicate to the download thread that it must stop
        super.onDestroy();
    }

    /**
     * The action is built by appending result to a fixed prefix, so result must be one of the four
     * names that receivers listen for. AUTOPLAY falls back to false when the request leaves it
     * out.
     */
    private void broadcast(String result, Intent intent, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bravenix.daerah.indonesiavol5.FileDownloader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bravenix.daerah.indonesiavol5.extra.FROM_URI", intent.getStringExtra("com.bravenix.daerah.indonesiavol5.extra.FROM_URI"));
        broadcastIntent.putExtra("com.bravenix.daerah.indonesiavol5.extra.TO_PATH", intent.getStringExtra("com.bravenix.daerah.indonesiavol5.extra.TO_PATH"));
        broadcastIntent.putExtra("com.bravenix.daerah.indonesiavol5.extra.AUTOPLAY", intent.getBooleanExtra("com.bravenix.daerah.indonesiavol5.extra.AUTOPLAY", false));
        if (errorMessage != null) {
            broadcastIntent.putExtra("com.bravenix.daerah.indonesiavol5.extra.ERROR_MESSAGE", errorMessage);
        }
        sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            File file = new File(intent.getStringExtra("com.bravenix.daerah.indonesiavol5.extra.TO_PATH"));
            OutputStream out = null;
            HttpURLConnection connection = null;
            String errorMessage = null;
            try {
                connection = (HttpURLConnection) new URL(intent.getStringExtra("com.bravenix.daerah.indonesiavol5.extra.FROM_URI")).openConnection();
                // getResponseCode sends the request, so the Accept header has to be set before it.
                connection.setRequestProperty("Accept", intent.getStringExtra("com.bravenix.daerah.indonesiavol5.extra.ACCEPT_HEADER"));
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                String contentType = connection.getContentType();
                ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.bravenix.daerah.indonesiavol5.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type before any parameters is compared. For example, "text/html;
                // charset=utf-8" splits to "text/html", which is rejected if that string is in the
                // list.
                if (contentType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(contentType.split(";")[0].trim())) {
                    throw new IOException("Unacceptable content type " + contentType);
                }

                // This is sent before the file is opened, so DOWNLOADING means the server accepted
                // the request, not that any bytes were written.
                broadcast("DOWNLOADING", intent, null);
                InputStream in = connection.getInputStream();
                // FileOutputStream creates or truncates the file. From here on out is non-null,
                // and that decides later whether the file is deleted.
                out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int count;
                // The flag is looked at between reads, so a stop takes effect at the next read.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } catch (IOException e) {
                errorMessage = e.toString();
            } finally { // always need to close the stream
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // A close failure turns the result into ERROR even after a full copy.
                        errorMessage = e.toString();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // A cancel during the copy leaves errorMessage null, so the flag alone chooses
            // CANCELLED. When both happen, the error wins over the cancel.
            if (errorMessage == null && !cancelled) {
                broadcast("DOWNLOADED", intent, null);
            } else {
                // When the failure came before the file was opened, out is still null and no file
                // is touched, so an existing file at TO_PATH survives an HTTP or content-type
                // error.
                if (out != null) {
                    file.delete(); // remove the part written
                }
                broadcast(errorMessage != null ? "ERROR" : "CANCELLED", intent, errorMessage);
            }
        }
    }
}
