/*
 * Loads a saved audio cache map off the main thread and tells the app how the load went. Each
 * start intent names a private file, and onHandleIntent opens it and passes the stream and the
 * shared cancelled flag to AudioCacheMap.read. It then chooses one broadcast action from the
 * result. onDestroy sets that flag on the main thread, and read checks it between items, so a stop
 * can end a load early. Every reply carries the file name back, so receivers can match it to their
 * request.
 */
package com.bravenix.daerah.indonesiavol5;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * IntentService that reads the AudioCacheMap stored in the app's private file named by FILENAME,
 * and reports LOADED with the map, CANCELLED (stopped in the middle of the read) or ERROR (a file
 * missing or unreadable) by broadcast.
 */
public class AudioCacheLoader extends IntentService {
    private final AtomicBoolean cancelled = new AtomicBoolean(); // set on the main thread by onDestroy

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled.set(true); // indicate to the read thread that it must stop
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String fileName = intent.getStringExtra("com.bravenix.daerah.indonesiavol5.extra.FILENAME");
            Intent broadcastIntent = new Intent();
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.bravenix.daerah.indonesiavol5.extra.FILENAME", fileName);
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
                try {
                    AudioCacheMap audioCache = AudioCacheMap.read(in, cancelled);
                    // The flag is checked after read returns because read stops quietly and hands
                    // back a partial map instead of throwing, so a partial map is never sent as
                    // LOADED.
                    if (cancelled.get()) {
                        broadcastIntent.setAction("com.bravenix.daerah.indonesiavol5.AudioCacheLoader.broadcast.CANCELLED");
                    } else {
                        broadcastIntent.setAction("com.bravenix.daerah.indonesiavol5.AudioCacheLoader.broadcast.LOADED");
                        broadcastIntent.putExtra("com.bravenix.daerah.indonesiavol5.extra.AUDIO_CACHE", audioCache);
                    }
                } finally { // always need to close the stream
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                broadcastIntent.setAction("com.bravenix.daerah.indonesiavol5.AudioCacheLoader.broadcast.ERROR");
            }
            sendBroadcast(broadcastIntent);
        }
    }
}
