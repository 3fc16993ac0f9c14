/*
 * Deletes the file named by the first path argument off the main thread and passes the outcome to
 * the callback in onPostExecute.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file on a worker thread and reports on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onComplete(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that was already absent also counts as success, so deleting twice or passing a
        // missing path reports true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onComplete(success);
        }
    }
}
