/*
 * Declares the callback through which a loader delivers a LoadedItem or a message with a code.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

/** Only its listener is used here, by Audio499135$16 and Audio499136.TrackInfoLoadListener. */
public interface ItemLoader {

    interface LoadListener {
        void onLoaded(LoadedItem item);

        void onMessage(String message, int code);
    }
}
