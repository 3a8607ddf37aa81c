/*
 * An immutable set of stream status numbers plus a title, filled through the constructor. empty()
 * always returns one shared instance, so it can be told apart by identity.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

/** The status of a SHOUTcast stream, as its server's /7.html page reports it. */
public class LoadedItem {

    // The screen compares against this instance by identity to mean "no data".
    private static final LoadedItem EMPTY = new LoadedItem(0, 0, 0, 0, 0, 0, "");

    /** 1 while a source is feeding the stream, 0 otherwise. */
    public final int status;
    public final int currentListeners;
    /** The number of listeners the server admits, shown as "current of limit". */
    public final int listenerLimit;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String title;

    /**
     * Values are stored as given, with no range checks.
     */
    public LoadedItem(int status, int currentListeners, int listenerLimit, int peakListeners,
                      int maxListeners, int bitrate, String title) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.listenerLimit = listenerLimit;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    /**
     * Returns the same instance every time: all numbers 0 and the title "". A freshly built item
     * with the same values is a different object, so an identity check would not treat it as
     * empty.
     */
    public static LoadedItem empty() {
        return EMPTY;
    }

    /** The song now playing; empty when the server names none. */
    public String getTitle() {
        return title;
    }
}
