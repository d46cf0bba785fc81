package com.selratia.adham_slimane;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread and tells its listener, on the
 * main thread, whether the file was deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Told on the main thread whether the file was deleted.
     */
    public interface Listener {
        void onDeleted(boolean deleted);
    }

    private final Listener listener;

    public DeleteFileTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleted(deleted);
    }
}
