/*
 * Shared base of the AsyncTasks that look up track details. Subclasses read tags with a
 * MediaMetadataRetriever through readTags and free it through release. They deliver the tag array
 * through report from onPostExecute, so listeners are always called on the main thread.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common base of the track-info tasks, so the screen can keep any of them in one field and
 * cancel it. A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Listener {
        void onTrackInfoLoaded(String title, String album, String artist, String year);

        void onTrackInfoFailed();
    }

    /** Reads the title, album, artist and year tags, in that order; a missing tag is null. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // The array order is the order report passes to onTrackInfoLoaded: index 0 title, 1 album,
        // 2 artist, 3 year.
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release() declares IOException, so it is caught here and callers can use this inside
            // a finally.
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to do with the retriever.
        }
    }

    /** Null tags mean the source could not be read. */
    static void report(Listener listener, String[] tags) {
        if (tags != null) {
            listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
        } else {
            listener.onTrackInfoFailed();
        }
    }
}
