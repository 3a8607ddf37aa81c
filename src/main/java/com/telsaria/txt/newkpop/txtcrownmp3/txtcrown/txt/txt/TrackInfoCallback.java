/*
 * Single-method hook through which a receiver is handed a track's tags.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

public interface TrackInfoCallback {
    /** trackInfo may be null: the receiver then shows no tags. */
    void onTrackInfo(TrackInfo trackInfo);
}
