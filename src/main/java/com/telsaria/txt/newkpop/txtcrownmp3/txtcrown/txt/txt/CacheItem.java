/*
 * A mutable record of public fields, set and read by the audio cache code for one track uri.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

/**
 * What the audio cache knows about one key (a track's uri): the local file name in the cache
 * folder, the flags, the download progress, the status and the saved playback position.
 */
public class CacheItem {

    /**
     * One field covers both the download and the playback of the key.
     */
    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * Empty until a local file is assigned.
     */
    public String filename = "";
    public boolean persistent;
    public boolean downloaded;
    public int progress;
    public Status status = Status.NONE;
    public int playbackPosition;

    /**
     * A fresh item for a key the cache does not hold; a new instance each time, so a caller that
     * changes it changes nothing shared.
     */
    public static CacheItem empty() {
        // Returns a fresh object, so callers may change it freely.
        return new CacheItem();
    }
}
