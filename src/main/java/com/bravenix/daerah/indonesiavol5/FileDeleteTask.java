/*
 * Deletes file paths on an AsyncTask worker thread and passes one combined result to a callback on
 * the main thread.
 */
package com.bravenix.daerah.indonesiavol5;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and reports on the main thread whether all of them
 * were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteResult(boolean deleteOk);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... files) {
        boolean deleteOk = true;
        for (String file : files) {
            // This uses &= instead of && so that every file is still tried after one fails, and a
            // missing file counts as a failure because delete returns false.
            deleteOk &= new File(file).delete();
        }
        return deleteOk;
    }

    @Override
    protected void onPostExecute(Boolean deleteOk) {
        callback.onDeleteResult(deleteOk);
    }
}
