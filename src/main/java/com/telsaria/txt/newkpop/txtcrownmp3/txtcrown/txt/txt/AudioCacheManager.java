/*
 * Declares per-key setters for status, download progress and the downloaded flag; the keys are the
 * track uris the cache map uses.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

/**
 * The setters AudioCacheService implements for the items of its current cache map.
 */
public interface AudioCacheManager {

    void setStatus(String key, CacheItem.Status status);

    void setProgress(String key, int percent);

    void setDownloaded(String key, boolean downloaded);
}
