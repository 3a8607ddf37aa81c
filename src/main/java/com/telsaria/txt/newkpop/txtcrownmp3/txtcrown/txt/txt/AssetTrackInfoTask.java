/*
 * Reads a packaged track's tags off the main thread and hands them to a listener. doInBackground
 * points a MediaMetadataRetriever at the asset's part of the apk and reads the tags through the
 * inherited readTags. It always releases the retriever and closes the descriptor, whatever the
 * outcome. onPostExecute then passes the tags, or null after a failed read, to report on the main
 * thread.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track packaged in the assets; the task closes the descriptor it is given. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

    private final TrackInfoTask.Listener listener;

    public AssetTrackInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor passed to execute is read and closed.
        AssetFileDescriptor fileDescriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset is a slice of the apk, so the offset and length pick the track out of it.
            retriever.setDataSource(fileDescriptor.getFileDescriptor(),
                    fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The retriever throws when it cannot read the file.
            return null;
        } finally {
            release(retriever);
            try {
                fileDescriptor.close();
            } catch (IOException e) {
                // The tags are already read.
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // Runs on the main thread; tags is null when setDataSource or readTags threw.
        report(listener, tags);
    }
}
