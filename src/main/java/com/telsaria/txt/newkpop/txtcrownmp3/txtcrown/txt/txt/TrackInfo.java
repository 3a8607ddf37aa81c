/*
 * Mutable holder whose public fields callers set and read directly.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

/** The tags a TrackInfoCallback receives. */
public class TrackInfo {
    public String artist;
    public String album;
    public String genre;
}
