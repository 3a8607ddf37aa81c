/*
 * Checks the external storage state: any mount is enough for reading, while downloads need
 * writable storage and a network.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.os.Environment;

/**
 * The state of the shared storage that holds the cache folder (AudioCacheMap.getFolder()).
 */
public class CacheEnvironment {

    /**
     * Cached files can be read while the storage is mounted, even read-only.
     */
    public static boolean isStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * A download needs writable storage and a connected network.
     */
    public static boolean isDownloadAllowed() {
        // Read-only storage does not qualify here, unlike in isStorageAvailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && NetworkUtil.isAvailable();
    }
}
