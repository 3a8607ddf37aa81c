/*
 * Callback given a key and the cache status it was just set to.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

/**
 * Told by AudioCacheMap whenever the status of a key is set.
 */
public interface StatusListener {

    void setStatus(String key, CacheItem.Status status);
}
