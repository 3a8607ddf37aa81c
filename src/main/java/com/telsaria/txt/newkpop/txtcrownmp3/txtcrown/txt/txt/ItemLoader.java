package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

/** Only its listener is used here, by the $16 callbacks. */
public interface ItemLoader {

    interface LoadListener {
        void onLoaded(LoadedItem item);

        void onMessage(String message, int code);
    }
}
