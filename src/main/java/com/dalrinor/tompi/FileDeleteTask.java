/*
 * Deletes one path off the main thread and reports File.delete's boolean to the listener from
 * onPostExecute, on the main thread.
 */
package com.dalrinor.tompi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells the listener, on the main thread, whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first argument is used; false also covers a file that was already gone.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onResult(success);
    }
}
