/*
 * Gives out 1, 2, 3 and so on from one process-wide counter; synchronized so concurrent callers
 * never share a code.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

/**
 * Request codes for PendingIntents that must not match each other.
 */
final class RequestCodes {

    private static int lastCode = 0;

    private RequestCodes() {
    }

    static synchronized int next() {
        return ++lastCode;
    }
}
