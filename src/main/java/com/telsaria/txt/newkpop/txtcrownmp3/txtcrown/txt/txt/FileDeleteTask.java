/*
 * Deletes the file at the first path passed to execute, on a background thread, and then hands the
 * result to the optional callback on the main thread.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = false;
        // Extra paths are ignored. No path, a null path or a failed delete all give false.
        if (paths.length > 0 && paths[0] != null) {
            result = new File(paths[0]).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The callback may be null, and the delete then runs unobserved.
        if (callback != null) {
            callback.onComplete(result);
        }
    }
}
