/*
 * Runs one File.delete on AsyncTask's background thread and hands its boolean result to the
 * listener on the main thread.
 */
package com.lorrolia.lagunussadanraramp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells the listener on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Listener {
        void onFinished(boolean deleted);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Needs at least one path and deletes only the first; delete returns false rather than
        // throwing when the file is missing.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onFinished(deleted);
    }
}
