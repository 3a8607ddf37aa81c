/*
 * Background task that opens a track URL in a MediaMetadataRetriever and reads its four tags. It
 * reports them, or a failure, through the shared report on the main thread.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote track through its URL. */
public class UrlTrackInfoTask extends TrackInfoTask<String, String[]> {

    private final TrackInfoTask.Listener listener;

    public UrlTrackInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers form is the one that takes a remote URL.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The retriever throws when it cannot reach or read the file.
            return null;
        } finally {
            // Runs after readTags has copied the strings out, and also after a failure, so the
            // retriever is freed on both paths.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        report(listener, tags);
    }
}
