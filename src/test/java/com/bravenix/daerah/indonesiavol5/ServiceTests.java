/*
 * Test helpers for services. app returns the Robolectric application. finish runs the queued work
 * of a named IntentService's worker looper and then the main looper, so broadcasts the worker sent
 * are delivered. lastBroadcast and awaitBroadcast find recorded broadcasts, newest first.
 * startNext starts the service that the code under test requested, passing its intent through a
 * Parcel. mkfifo makes a named pipe with the system command.
 */
package com.bravenix.daerah.indonesiavol5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

/**
 * Plays Android's part for the tests: delivers the intents that the services start, waits for
 * their worker threads and delivers their broadcasts.
 */
final class ServiceTests {
    private ServiceTests() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Waits until the worker of the named IntentService is idle, then delivers the broadcasts.
     */
    static void finish(String serviceName) {
        // IntentService names its worker thread "IntentService[" plus the service name, which is
        // how the matching looper is found; idling it runs every queued intent.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("IntentService[" + serviceName + "]")) {
                shadowOf(looper).idle();
            }
        }
        // The main looper is idled last so that broadcasts posted while the worker ran get
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Searching from the end returns the newest match; null means no such broadcast was
        // recorded.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    /**
     * For work that ends on another thread than an IntentService's looper.
     */
    static Intent awaitBroadcast(String action) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = lastBroadcast(action);
            if (intent != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        // fail throws, so the return below it is never reached.
        fail("no broadcast " + action);
        return null;
    }

    /**
     * Starts the service that the code under test asked for, with its intent parcelled as Android
     * does.
     */
    static <T extends Service> ServiceController<T> startNext(Class<T> type) {
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Writing the intent to a Parcel and reading it back catches extras that would not survive
        // Android's delivery; the data position must be reset to 0 before reading.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return Robolectric.buildService(type, delivered).create().startCommand(0, 1);
    }

    static void mkfifo(File file) throws Exception {
        // Needs a mkfifo command on the path; a non-zero exit code fails the test.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
    }
}
