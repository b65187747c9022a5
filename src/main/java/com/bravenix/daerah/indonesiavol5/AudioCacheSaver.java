/*
 * Writes an audio cache map, passed in the start intent as a Parcelable, to a private file off the
 * main thread and announces the result. onHandleIntent opens the file and lets AudioCacheMap.write
 * stream into it while watching the cancelled flag that onDestroy sets on the main thread. The
 * outcome is chosen only after the stream is closed, so SAVED means the buffered bytes reached the
 * file without error. The reply carries the file name back.
 */
package com.bravenix.daerah.indonesiavol5;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * IntentService that writes the AudioCacheMap of its intent to the app's private file named by
 * FILENAME, and reports SAVED, CANCELLED (stopped in the middle of the write) or ERROR by
 * broadcast.
 */
public class AudioCacheSaver extends IntentService {
    private final AtomicBoolean cancelled = new AtomicBoolean(); // set on the main thread by onDestroy

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled.set(true); // indicate to the write thread that it must stop
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String fileName = intent.getStringExtra("com.bravenix.daerah.indonesiavol5.extra.FILENAME");
            AudioCacheMap audioCache = intent.getParcelableExtra("com.bravenix.daerah.indonesiavol5.extra.AUDIO_CACHE");
            Intent broadcastIntent = new Intent();
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.bravenix.daerah.indonesiavol5.extra.FILENAME", fileName);
            try {
                // MODE_PRIVATE replaces any earlier contents, so the old data is gone as soon as
                // the file is opened, whatever the outcome.
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
                try {
                    audioCache.write(out, cancelled);
                } finally { // always need to close the stream
                    out.close();
                }
                // The flag is checked after close because write stops silently between items
                // instead of throwing.
                if (cancelled.get()) {
                    broadcastIntent.setAction("com.bravenix.daerah.indonesiavol5.AudioCacheSaver.broadcast.CANCELLED");
                } else {
                    broadcastIntent.setAction("com.bravenix.daerah.indonesiavol5.AudioCacheSaver.broadcast.SAVED");
                }
            } catch (IOException e) {
                e.printStackTrace();
                broadcastIntent.setAction("com.bravenix.daerah.indonesiavol5.AudioCacheSaver.broadcast.ERROR");
            }
            sendBroadcast(broadcastIntent);
        }
    }
}
