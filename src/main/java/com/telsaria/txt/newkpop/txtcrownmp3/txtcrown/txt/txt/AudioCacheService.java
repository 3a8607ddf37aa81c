/*
 * Keeps one in-memory audio cache map for the current cache file and starts separate services to
 * load it, save it, update other files' records and download audio. It also turns their local
 * broadcasts into its own AudioCache broadcasts for listeners in the process. Maps are handed
 * between components through a static registry keyed by file name; the saver is sent only a file
 * name and the map is registered under it first. A download flows from download(), which marks the
 * key QUEUED, raises activeDownloads, goes foreground and starts FileDownloader, to the receivers,
 * which update status, drop the key from pendingDownloads and lower the count. When the count
 * reaches zero they save if anything changed and leave the foreground. Unsaved state is the
 * comparison of lastActivityTime with lastSaveTime, which only a confirmed save moves forward.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheManager by forwarding each setter to the current cacheMap. Components that
 * start it reach it through onStartCommand actions, and bound clients reach it through the
 * ServiceBinder returned from onBind.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    // Shared preferences section
    //
    private static final String PREFS_NAME = "AudioCacheService";

    // Cache map registry
    //
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Register a cache map
     *
     * @param filename The filename
     * @param value    The cache map
     */
    public static void registerCacheMap(String filename, AudioCacheMap value) {
        // An empty or null filename is ignored, and the registry is created on the first
        // registration. A null value removes the entry, so registerCacheMap(name, null) is how a
        // map is dropped. ConcurrentHashMap rejects null keys and values, which is why both are
        // screened before put.
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                // Create the registry
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (value != null) {
                    // put replaces any map already stored for this name; switchFile and startSaver
                    // rely on this to re-register the in-memory map under the file it belongs to.
                    cacheRegistry.put(filename, value);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }
    /**
     * Get a cache map from the registry
     *
     * @param filename The filename
     * @return The cache map, or null
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for an empty name, before any registration, and for a name never registered
        // or since removed; switchToFile treats null as the cue to create and load a fresh map.
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry != null) {
                result = cacheRegistry.get(filename);
            }
        }
        return result;
    }
    /**
     * Sets a persistent "notfound_" + filename flag, and loadAndMerge skips any file flagged here,
     * so a file flagged after a merge, or reported missing during one, is not merge-loaded again.
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final String key = "notfound_" + filename;
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    // File tracking
    //
    private String savingFilename;
    /**
     * Name the loader is currently working on, or "". startLoader will not start a second load of
     * the same name, and the loader's CANCELLED, ERROR and FILE_NOT_FOUND results for plain loads
     * are acted on only when they match it.
     */
    private String loadingFilename;
    /**
     * File name the in-memory cacheMap belongs to. It starts empty, and switchFile treats empty as
     * nothing loaded yet and switches without saving first. download() and cancelDownload tag
     * their requests with it so that results can be matched back to this map.
     */
    private String currentFilename = "";
    /**
     * Name of a load to start once the saver reports back; each of the three saver result branches
     * starts it and then clears it. startLoader and the plain LOADED branch also clear it when
     * that name is being loaded.
     */
    private String pendingFilename = "";
    /**
     * Keys with a download started by download() that has not yet finished. The set is null rather
     * than empty when there are none, so every removal site sets it back to null when the last key
     * goes; download() returns early for a key already here.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the foreground notification. download() raises it once per
     * queued download, and results for pending or current-file keys lower it, clamped at zero.
     * Reaching zero triggers save-on-close and stopForeground(true).
     */
    private int activeDownloads;

    // Timestamps for save-on-close
    //
    private long lastSaveTime;
    // When the save in flight started; a confirmed save covers the changes made before then.
    private long saveStartTime;
    /**
     * hasUnsavedChanges compares this with lastSaveTime. Status changes and completed loads move
     * it forward, and a confirmed save moves lastSaveTime forward to the time that save started.
     */
    private long lastActivityTime;

    // Channel to the cache saver (which runs in AudioCacheSaver)
    //
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Handles the saver's three results: SAVED, CANCELLED and ERROR. Only a result whose FILENAME
     * equals savingFilename is acted on, so reports about other saves are dropped. Each of the
     * three branches clears savingFilename and then starts any load waiting in pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A change counts as saved only once the saver reports it, and only if it was
                    // made before the save started.
                    lastSaveTime = saveStartTime;
                    // Relays the confirmed save to this service's own listeners as an AudioCache
                    // SAVED broadcast carrying the same FILENAME extra.
                    Intent bri = new Intent();
                    bri.setAction("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCache.broadcast.SAVED");
                    bri.addCategory(Intent.CATEGORY_DEFAULT);
                    bri.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(bri);
                    // Clearing the name lets the next startSaver for this file go ahead, because
                    // startSaver skips a name equal to savingFilename.
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // Start loading the specified file
                        //
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else
            if ("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime alone, so hasUnsavedChanges stays true
                    // and the next saveIfChanged tries again.
                    sendCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // Start loading the specified file
                        //
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else
            if ("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save also leaves lastSaveTime unchanged. sendError broadcasts a
                    // generic AudioCache ERROR with an empty FILE extra, because the saver result
                    // carries no message that is read here.
                    sendError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // Start loading the specified file
                        //
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
    LocalBroadcastManager broadcastManager;

    // Channel to the cache loader
    //
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Handles loader results for two kinds of load: a plain load started by startLoader, and a
     * merge load started by loadAndMerge and marked by the MERGE_AND_DELETE extra. Plain results
     * are matched against currentFilename or loadingFilename. Merge results are handled whatever
     * loadingFilename holds, because loadAndMerge never sets it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge path: the map loaded for another file takes over as the current map,
                    // after merge is called on it with the old current map. The source file is
                    // then deleted and flagged not-found.
                    if (intent.getBooleanExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // A merge load of the current file itself is not acted on, so nothing is
                        // merged, deleted or broadcast in that case.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // Merge this file's data into the current cache map (that is, the one
                            // corresponding to "currentFilename").
                            AudioCacheMap srcCache = getCacheMap(filename);
                            if (srcCache != null) {
                                // The listeners are moved onto the loaded map before it becomes
                                // cacheMap, so that its status changes and file deletions report
                                // through this service from then on.
                                srcCache.deleteListener = deleteListener;
                                srcCache.statusListener = statusListener;
                                // merge is called on the loaded map with the current map as its
                                // argument. It is skipped when both are the same object or there
                                // is no current map.
                                if (srcCache != cacheMap && cacheMap != null) {
                                    srcCache.merge(cacheMap);
                                }
                                // The loaded map replaces the current one and is registered under
                                // currentFilename. Later lookups and saves of the current file
                                // therefore find this merged map rather than the old one.
                                cacheMap =srcCache;
                                registerCacheMap(currentFilename, cacheMap);
                                // Force the file to be deleted
                                //
                                final File targetFile = getFileStreamPath(filename);
                                final String targetPath = targetFile.getAbsolutePath();
                                if (targetFile.exists()) {
                                    // Attempt to delete the file (in the background thread)
                                    //
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean result) { }
                                    }).execute(targetPath);
                                }
                                // Flagged not-found whether or not a delete was started, so
                                // loadAndMerge will not load this file again even if it is still
                                // on disk.
                                markNotFound(AudioCacheService.this, filename);
                                // Removes only the source file's registry entry; the same map
                                // object stays registered under currentFilename.
                                if (filename.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Notify listeners that the map has changed
                            //
                            lastActivityTime = System.currentTimeMillis();
                            sendLoaded(filename);
                        }
                    } else
                    if (filename.equals(currentFilename)) {
                        switchToFile(filename, true);
                        if (filename.equals(pendingFilename)) {
                            // Cache has been loaded
                            //
                            pendingFilename = "";
                        }
                        // Notify listeners that the map has changed
                        //
                        lastActivityTime = System.currentTimeMillis();
                        sendLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else
            if ("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FILENAME");
                // Only a cancel for the tracked load is relayed. Merge loads never set
                // loadingFilename, so their cancels are passed on only when the names happen to
                // match.
                if (filename != null && filename.equals(loadingFilename)) {
                    sendCancelled(filename);
                    loadingFilename = "";
                }
            } else
            if ("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FILENAME");
                // For a merge load, a missing file is flagged not-found so that loadAndMerge does
                // not try it again, and nothing is broadcast. For a plain load of loadingFilename,
                // a missing file is reported as an error.
                if (intent.getBooleanExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.MERGE_AND_DELETE", false)) {
                    // The specified file has been flagged as not-found
                    markNotFound(AudioCacheService.this, filename);
                } else
                if (filename != null && filename.equals(loadingFilename)) {
                    sendError();
                    loadingFilename = "";
                }
            } else
            if ("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FILENAME");
                // Errors from merge loads are dropped entirely and set no flag, so loadAndMerge
                // may try that file again later.
                if (!intent.getBooleanExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        sendError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    // Channel to the cache updater
    //
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Handles results from AudioCacheUpdater, which the downloader receiver starts for downloads
     * tagged with a cache file other than the current one. A result for a pending key releases its
     * pending entry and its slot in activeDownloads, in the same way the downloader receiver does.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Instruct "cacheMap" that the file has been downloaded
                //
                String key = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.KEY");
                if (key != null && key.length() > 0) {
                    String pathname = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.PATH");
                    // The caller's PendingIntent is fired before any bookkeeping. A PendingIntent
                    // that has been cancelled throws CanceledException, which is ignored so the
                    // rest of the result is still processed.
                    if (intent.getBooleanExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlay = intent.getParcelableExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.AUTOPLAY_INTENT");
                        if (autoPlay != null) {
                            try {
                                // Invoke the caller's callback
                                //
                                autoPlay.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a key still in pendingDownloads lowers the count. When the downloader
                    // receiver has already removed the key and lowered the count before forwarding
                    // the result here, this branch only relays DOWNLOADED, so one download lowers
                    // the count once.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Notify listeners that the download is complete
                        //
                        sendDownloaded(key, pathname);
                        // Example: with two downloads active, the first result leaves 1 and the
                        // notification stays up; the second brings the count to 0, which saves
                        // changed data and removes the notification. The clamp to 0 keeps further
                        // results from driving the count negative.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Perform "save-on-close"
                            //
                            saveIfChanged();
                            // Hide the download progress notification
                            //
                            stopForeground(true);
                        }
                    } else {
                        // Notify listeners that the download is complete
                        //
                        sendDownloaded(key, pathname);
                    }
                }
            } else
            if ("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Remove "cacheItem" from the download queue
                //
                String key = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Cancelled updates release the pending entry and the slot just as a
                        // success does, but they send no DOWNLOADED broadcast.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Perform "save-on-close"
                            //
                            saveIfChanged();
                            // Hide the download progress notification
                            //
                            stopForeground(true);
                        }
                    }
                }
            } else
            if ("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Remove "cacheItem" from the download queue
                //
                String key = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Failed updates are released the same way, with no broadcast from this
                        // branch.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Perform "save-on-close"
                            //
                            saveIfChanged();
                            // Hide the download progress notification
                            //
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Channel to the file downloader
    //
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Turns FileDownloader results into cache map updates and AudioCache broadcasts. Results
     * tagged with the current file are always handled; results for other files are handled here
     * only when the current map already reports the key as downloaded. The DOWNLOADING test is a
     * separate if rather than part of the else-if chain, which changes nothing because an action
     * matches at most one string.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.AUDIO_CACHE_FILENAME");
            // False when the result has no cache file name, when currentFilename is still empty,
            // or when the result is tagged with a file the service has since switched away from.
            boolean currentFile = filename != null && filename.equals(currentFilename);
            if ("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Uses cacheMap directly, so it depends on the field being set; onDestroy
                    // unregisters this receiver before it clears the field.
                    if (currentFile || cacheMap.isDownloaded(key)) {
                        String pathname = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.TO_PATH");
                        // The key is also added to pendingDownloads here. ArraySet.add ignores a
                        // key that is already present, so a download queued by download() is not
                        // entered twice.
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(key);
                        Intent bri = new Intent();
                        bri.setAction("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCache.broadcast.DOWNLOADING");
                        bri.addCategory(Intent.CATEGORY_DEFAULT);
                        bri.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FROM_URI", key);
                        bri.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.TO_PATH", pathname);
                        broadcastManager.sendBroadcast(bri);
                    }
                }
            }
            if ("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Instruct "cacheItem" that the file has been downloaded
                //
                String key = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentFile || cacheMap.isDownloaded(key)) {
                        // updateCount starts as currentFile and is also set for a pending key, so
                        // the count is lowered for either case. A result for another file's key
                        // that this service did not queue only updates the map and broadcasts.
                        boolean updateCount = currentFile;
                        String filePath = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.TO_PATH");
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlay = intent.getParcelableExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.AUTOPLAY_INTENT");
                            if (autoPlay != null) {
                                try {
                                    // Invoke the caller's callback
                                    //
                                    autoPlay.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        if (currentFile || isPending(key)) {
                            updateCount = true;
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }
                        // Notify listeners that the download is complete
                        //
                        sendDownloaded(key, filePath);
                        // Example: a download of the current file drops activeDownloads from 1 to
                        // 0, which runs saveIfChanged for the new DOWNLOADED state and then
                        // stopForeground(true).
                        if (updateCount) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Perform "save-on-close"
                                //
                                saveIfChanged();
                                // Hide the download progress notification
                                //
                                stopForeground(true);
                            }
                        }
                    }
                    // Results tagged with another cache file are also passed to AudioCacheUpdater
                    // as a SET_DOWNLOADED action. This happens whether or not the block above ran,
                    // and the updater's reply comes back through AudioCacheUpdaterReceiver.
                    if (!currentFile) {
                        // Notify the cache updater that the file has been downloaded
                        //
                        String filePath = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.TO_PATH");
                        if (filename != null && filename.length() > 0
                                && key != null && key.length() > 0
                                && filePath != null && filePath.length() > 0) {
                            Intent srv = new Intent("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // Transfer extras to the service
                            //
                            if (intent != null) {
                                // putExtras copies all of the downloader's extras first. The three
                                // puts after it overwrite any entries of the same name, so the
                                // explicit file name, key and path win.
                                srv.putExtras(intent.getExtras());
                            }
                            srv.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.AUDIO_CACHE_FILENAME", filename);
                            srv.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.KEY", key);
                            srv.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.PATH", filePath);
                            // ContextCompat.startForegroundService calls startForegroundService on
                            // API 26 and up and startService before that. On API 26 and up, the
                            // started service has to call startForeground within a short time.
                            ContextCompat.startForegroundService(AudioCacheService.this, srv);
                        }
                    }
                }
            } else
            if ("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentFile || cacheMap.isDownloaded(key)) {
                        long receivedLength = intent.getLongExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.PROGRESS_BYTES", 0);
                        long totalLength = intent.getLongExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.TO_PATH");
                        // displayName keeps only the text after the last '/', or after the last
                        // '\\' when there is no '/'. For example "music/a/song.mp3" shows as
                        // "song.mp3", and a null path shows empty text.
                        String displayName = "";
                        if (filePath != null) {
                            displayName = filePath;
                            int slash = displayName.lastIndexOf('/');
                            if (slash < 0) {
                                slash = displayName.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                displayName = displayName.substring(slash + 1);
                            }
                        }
                        // Show a progress notification
                        //
                        Notification notification = getNotificationBuilder().setContentText(displayName)
                                .setProgress((int) totalLength, (int) receivedLength, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else
            if ("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentFile || cacheMap.isDownloaded(key)) {
                        // A cancel marks the item CANCELLED and releases its pending entry and
                        // slot; this branch sends no CANCELLED broadcast of its own.
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                        if (currentFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Perform "save-on-close"
                                //
                                saveIfChanged();
                                // Hide the download progress notification
                                //
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else
            if ("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentFile || cacheMap.isDownloaded(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);
                        String error = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.ERROR_MESSAGE");
                        // An error text from the downloader is passed on in the FILE extra of the
                        // ERROR broadcast. Without one, sendError sends the same action with an
                        // empty FILE.
                        if (error != null && error.length() > 0) {
                            Intent bri = new Intent();
                            bri.setAction("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCache.broadcast.ERROR");
                            bri.addCategory(Intent.CATEGORY_DEFAULT);
                            bri.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FILE", error);
                            broadcastManager.sendBroadcast(bri);
                        } else {
                            sendError();
                        }
                        if (currentFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Perform "save-on-close"
                                //
                                saveIfChanged();
                                // Hide the download progress notification
                                //
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // Notifications
    //
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Builds the download notification once and reuses it, so values set by one caller, such as
     * content text or progress, stay on the builder for the next. download() resets the text to
     * "", and PROGRESS sets its own text and bar. The channel id "audio_cache" matches the one
     * created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Create the notification
        //
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Status change notification
    //
    private StatusListener listener;
    /**
     * Every status change moves lastActivityTime forward, which makes hasUnsavedChanges true until
     * the saver confirms a save started after it.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void setStatus(String key, CacheItem.Status status) {
            // The timestamp is taken before broadcasting. Example: a save starts at 2000 and a
            // status change follows at 2100; SAVED then sets lastSaveTime to 2000, which is below
            // 2100, so that change still counts as unsaved.
            lastActivityTime = System.currentTimeMillis();
            // Send status changed broadcast message
            //
            Intent bri = new Intent();
            bri.setAction("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCache.broadcast.STATUS_CHANGE");
            bri.addCategory(Intent.CATEGORY_DEFAULT);
            bri.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.STATUS", status.name());
            bri.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FILE", key);
            broadcastManager.sendBroadcast(bri);
            // The extra listener, when one is set, is told after the broadcast has gone out.
            if (listener != null) {
                listener.setStatus(key, status);
            }
        }
    };
    /**
     * Passed to each AudioCacheMap this service creates or adopts. Deletions the map reports
     * become DELETED broadcasts, or ERROR broadcasts carrying the unable_to_delete_file text with
     * the path. It is declared above cacheMap so that it is already assigned when cacheMap's
     * initializer passes it in.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String pathname, boolean result) {
            if (result) {
                // Send a broadcast message
                //
                sendDeleted(key, pathname);
            } else {
                sendErrorMessage(key, getString(R.string.unable_to_delete_file, pathname));
            }
        }
    };

    // The current cache map
    //
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    // Save-on-close
    //
    private void saveIfChanged() {
        // Saves the current map to currentFilename only when hasUnsavedChanges is true. startSaver
        // then ignores an empty currentFilename and any save already running for that name.
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    // Send downloaded broadcast message
    //
    final void sendDownloaded(String fromUri, String toPath) {
        // Each AudioCache broadcast goes through the LocalBroadcastManager, so it reaches only
        // receivers registered in this process. Each one carries CATEGORY_DEFAULT, so a receiver's
        // filter has to list that category to match.
        Intent bri = new Intent();
        bri.setAction("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCache.broadcast.DOWNLOADED");
        bri.addCategory(Intent.CATEGORY_DEFAULT);
        bri.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FROM_URI", fromUri);
        bri.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(bri);
    }

    // Send deleted broadcast message
    //
    void sendDeleted(String fromUri, String toPath) {
        // Sent when a cached file was removed, with the key and the path it was stored at.
        Intent bri = new Intent();
        bri.setAction("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCache.broadcast.DELETED");
        bri.addCategory(Intent.CATEGORY_DEFAULT);
        bri.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FROM_URI", fromUri);
        bri.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(bri);
    }

    // Send loaded broadcast message
    //
    void sendLoaded(String filename) {
        // Sent after a plain load of the current file, or after a merge that actually replaced the
        // current map.
        Intent bri = new Intent();
        bri.setAction("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCache.broadcast.LOADED");
        bri.addCategory(Intent.CATEGORY_DEFAULT);
        bri.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(bri);
    }

    // Send cancelled broadcast message
    //
    final void sendCancelled(String filename) {
        // Sent for a cancelled save or a cancelled plain load of the tracked file.
        Intent bri = new Intent();
        bri.setAction("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCache.broadcast.CANCELLED");
        bri.addCategory(Intent.CATEGORY_DEFAULT);
        bri.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(bri);
    }

    // Send error broadcast message
    //
    final void sendError() {
        // FILE is sent as an empty string, unlike sendErrorMessage, which puts the key in FILE and
        // adds ERROR_MESSAGE.
        Intent bri = new Intent();
        bri.setAction("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCache.broadcast.ERROR");
        bri.addCategory(Intent.CATEGORY_DEFAULT);
        bri.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FILE", "");
        broadcastManager.sendBroadcast(bri);
    }

    // Send error broadcast message
    //
    void sendErrorMessage(String filename, String errorMessage) {
        // Used by the delete paths with the unable_to_delete_file text, so listeners get both the
        // key and a readable message.
        Intent bri = new Intent();
        bri.setAction("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCache.broadcast.ERROR");
        bri.addCategory(Intent.CATEGORY_DEFAULT);
        bri.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.ERROR_MESSAGE", errorMessage);
        bri.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FILE", filename);
        broadcastManager.sendBroadcast(bri);
    }

    // Implementation of AudioCacheManager
    //
    public final void setStatus(String key, CacheItem.Status status) {
        // Each of these setters does nothing once onDestroy has cleared cacheMap.
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }
    public final void setProgress(String key, int percent) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, percent);
        }
    }
    /**
     * setProgress and setDownloaded do not stamp lastActivityTime themselves, unlike setPersistent
     * and setPlaybackPosition below.
     */
    public final void setDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }
    // Like a status change, these move lastActivityTime forward so save-on-close writes them.
    public final void setPersistent(String key, boolean persistent) {
        if (cacheMap != null) {
            cacheMap.setPersistent(key, persistent);
            lastActivityTime = System.currentTimeMillis();
        }
    }
    public final void setPlaybackPosition(String uri, int position) {
        if (cacheMap != null) {
            cacheMap.setPlaybackPosition(uri, position);
            lastActivityTime = System.currentTimeMillis();
        }
    }

    // Test a key for containment in the pending download map
    //
    final boolean isPending(String key) {
        // Handles both a null set and a null key, so download() can call it before it checks its
        // argument.
        return pendingDownloads != null && key != null &&
                pendingDownloads.contains(key);
    }

    // Add a key to the pending download map
    //
    private void addPendingDownload(String key) {
        // Created on first use, because each removal site drops the set to null once it is empty.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    // Switch to the specified file
    //
    private void switchToFile(String filename, boolean merge) {
        // Makes filename the current file. With no registered map, a fresh one is created,
        // registered and loaded in the background, and its LOADED result later comes back through
        // this method, which then finds the registered map. With a registered map, the listeners
        // are reattached and, when merge is true, merge is called on it with the map being
        // replaced.
        AudioCacheMap registeredMap = getCacheMap(filename);
        if (registeredMap == null) {
            // Create a new cache map
            //
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            // The new empty map is current at once, and its data arrives when the loader reports
            // LOADED.
            startLoader(filename);
        } else {
            registeredMap.deleteListener = deleteListener;
            registeredMap.statusListener = statusListener;
            if (merge) {
                // The identity check skips a merge of a map with itself, which occurs when the
                // registered map is already the current one.
                if (cacheMap != null && registeredMap != cacheMap) {
                    registeredMap.merge(cacheMap);
                }
            }
            cacheMap = registeredMap;
        }
        // Set the current file
        //
        currentFilename = filename;
    }

    // Change the current file
    // Save the current file (if it has been changed)
    // Load the specified file
    //
    public final void switchFile(String filename) {
        // Expects a non-null filename and ignores an empty one. Example: switching from "a" to "b"
        // registers the in-memory map under "a", starts its save whether or not anything changed,
        // and then makes "b" current without merging. When no file is current yet, the first
        // switch merges the in-memory map into the target's registered map instead.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchToFile(filename, true);
                    return;
                }
                // Flush cached data (if it has changed):
                //  Save the current file (in the background)
                //
                registerCacheMap(currentFilename, cacheMap);
                saveCache(currentFilename);
            }
            // Load in the background
            //
            switchToFile(filename, false);
        }
    }

    // Save the specified cache map to the specified file
    // (Started in the background)
    //
    private void saveCache(String filename) {
        // Always saves the current map, whatever name it is given; the SAVE_CACHE action can pass
        // a name other than currentFilename here.
        startSaver(filename, cacheMap);
    }

    // Start the AudioCacheSaver service
    //
    private void startSaver(String filename, AudioCacheMap map) {
        // The map is registered under the filename before the saver is started, because only the
        // name travels in the intent. A second call for the name already in savingFilename does
        // nothing until the saver reports back, so repeated saves of one file start a single save.
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                if (!filename.equals(savingFilename)) {
                    // Start the service
                    //
                    Intent srv = new Intent(this, AudioCacheSaver.class);
                    registerCacheMap(filename, map);
                    // Transfer filename to the service
                    //
                    srv.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FILENAME", filename);
                    // savingFilename and saveStartTime are set together. The SAVED handler uses
                    // the first to match its result and takes the second as the new lastSaveTime.
                    savingFilename = filename;
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, srv);
                }
            }
        }
    }

    // Start the AudioCacheLoader service
    //
    final void startLoader(String filename) {
        // Starts AudioCacheLoader with a plain startService and no MERGE_AND_DELETE extra, so its
        // results take the plain-load path in AudioCacheLoaderReceiver. A second request for the
        // name already loading is ignored until a result clears loadingFilename.
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                // Start the service
                //
                Intent srv = new Intent(this, AudioCacheLoader.class);
                // Transfer filename to the service
                //
                srv.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(srv);
                // Remove the filename "to load"
                //
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    // Load from the specified file and merge with the current cache file;
    // then flag the other file as "not found"
    //
    public final void loadAndMerge(String filename) {
        // Expects a non-null filename. It skips files flagged not-found as well as the current
        // file. loadingFilename is not set here, so this neither blocks nor is blocked by
        // startLoader's duplicate check.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FILENAME", filename);
                loader.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.MERGE_AND_DELETE", true);
                startService(loader);
            }
        }
    }

    // Class methods
    /**
     * Queue a file to download from the internet
     *
     * @param fromUri - The uri to download
     * @return true if the download was queued
     */
    public final boolean queueDownload(String fromUri) {
        // Same as download(fromUri, false, false, null): a cached copy on disk is reused, and no
        // autoplay intent is attached.
        return download(fromUri, false, false, null);
    }

    /**
     * Cancel a file download
     *
     * @param fromUri - The uri to download
     */
    public final void cancelDownload(String fromUri) {
        // Get the cache item for the specified key
        //
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Only a key whose status is QUEUED or DOWNLOADING is cancelled. The request goes to
            // FileDownloader as a CANCEL action tagged with currentFilename, and its outcome comes
            // back as a downloader CANCELLED broadcast that releases the key's pending slot.
            CacheItem.Status status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                // Start the service
                //
                Intent srv = new Intent("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                // Transfer extras to the service
                //
                srv.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FROM_URI", fromUri);
                srv.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.TIMESTAMP", System.currentTimeMillis());
                srv.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(srv);
            }
        }
    }

    /**
     * Delete a file from the cache
     *
     * @param fromUri - The uri of the file to delete
     * @return - True if the item is in the cache and its deletion has been handled
     */
    public final boolean deleteCached(String fromUri) {
        // Returns false when NetworkUtil.isAvailable() is false, just as for an unknown key. For a
        // cached key it returns true even when the path is empty or the background delete later
        // fails; a failed delete is reported by an ERROR broadcast instead.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkUtil.isAvailable()) {
            if (cacheMap.contains(fromUri)) {
                final String path = cacheMap.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    final File srcFile = new File(path);
                    if (srcFile.exists()) {
                        // Attempt to delete the file (in the background thread)
                        //
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean result) {
                                // Runs when the delete task finishes. On success the item is reset
                                // to not downloaded and READY, so a later download() fetches it
                                // again.
                                if (result) {
                                    cacheMap.setDownloaded(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                    sendDeleted(fromUri, path);
                                } else {
                                    sendErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // A file already gone from disk is reset at once, and no DELETED broadcast
                        // is sent.
                        cacheMap.setDownloaded(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Download a file from the specified Uri
     * <p>
     * If all parameters are valid, then a download will begin if one of the
     * following is true:
     * <p>
     * 1. overwrite == true
     * 2. The "fromUri" is not in the cache file
     * -- or --
     * The "fromUri" is in the cache file, but no file exists on disk
     *
     * @param from        The Uri to download
     * @param overwrite   True if any previously cached file is to be overwritten
     * @param autoPlay    True if "autoPlay" is set to "on"
     * @param intent      Pending intent on autoplay, or null
     * @return true if the download was queued, or if no file transfer is required
     */
    public final boolean download(String from, boolean overwrite, boolean autoPlay, PendingIntent intent) {
        // A key already queued returns true at once without looking at overwrite, so a second call
        // for the same key starts nothing.
        if (isPending(from)) {
            // The file is already in the download queue
            //
            return true;
        }

        boolean result = false;
        if (cacheMap != null && from != null && from.length() > 0) {
            // Without overwrite, a cached entry whose file exists is answered from the cache with
            // status READY and an ALREADY_IN_CACHE broadcast carrying the stored path. An entry
            // whose file is missing falls through and is downloaded again.
            if (!overwrite && cacheMap.contains(from)) {
                String path = cacheMap.getPath(from);
                final File targetFile = new File(path);
                if (targetFile.exists()) {
                    cacheMap.setStatus(from, CacheItem.Status.READY);
                    // Send a broadcast message
                    //
                    Intent bri = new Intent();
                    bri.setAction("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCache.broadcast.ALREADY_IN_CACHE");
                    bri.addCategory(Intent.CATEGORY_DEFAULT);
                    bri.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FROM_URI", from);
                    bri.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(bri);
                    return true;
                }
            }
            // With no network, nothing is queued and false is returned, and the count and
            // notification are left as they were.
            if (NetworkUtil.isAvailable()) {
                // Show the download progress notification
                //
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // activeDownloads goes up only for a download that is queued, as the downloader's
                // result for it brings it down in the receivers; a call that queues nothing would
                // leave the count and the notification up.
                activeDownloads++;
                // startForeground is called for each queued download, and each call replaces the
                // notification under the same id.
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(from, CacheItem.Status.QUEUED);
                // Create the download destination folder
                //
                final File targetFolder = new File(cacheMap.getFolder());
                targetFolder.mkdirs();
                // Generate the "toPath" filename
                //
                String filename = cacheMap.generateFilename(from);
                cacheMap.setFilename(from, filename);

                // Start the service
                //
                Intent srv = new Intent(this, FileDownloader.class);
                // Transfer extras to the service
                //
                srv.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FROM_URI", from);
                srv.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.TO_PATH", cacheMap.getPath(from));
                srv.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.ACCEPT_HEADER", "audio/*");
                srv.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.AUTOPLAY", autoPlay);
                // The tag lets the downloader receiver compare the result with currentFilename and
                // so tell results for this map from results for a file switched away from.
                srv.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.AUDIO_CACHE_FILENAME", currentFilename);
                srv.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null) {
                    srv.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.AUTOPLAY_INTENT", intent);
                }
                // OVERWRITE is sent as false whatever this call's overwrite is; overwrite only
                // decides above whether a cached copy ends the call early.
                srv.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                srv.putStringArrayListExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(srv);
                result = true;
                // Add the key to the pending download map
                //
                addPendingDownload(from);
            }
        }
        return result;
    }

    /**
     * Only calls through to the base Service.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        // broadcastManager is set first because every receiver registration and send helper uses
        // it.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up notifications
        //
        notificationManager =
                (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library (Android Oreo: 8.x)
        //
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the channel's notifications without sound. Creating a channel
            // that already exists changes nothing but its name and description, so running this on
            // every onCreate is harmless.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel
                    ("audio_cache",  getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the channel with the system
            //
            notificationManager.createNotificationChannel(channel);
        }

        // Create the cache map (which will be loaded later)
        //
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // Create an empty cache map
            //
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // The null and EMPTY check above ensures that statusListener is never attached to the
        // AudioCacheMap.EMPTY instance.
        cacheMap.statusListener = statusListener;

        // Listen for FileDownloader messages
        //
        if (downloaderReceiver == null) {
            // Each receiver is registered only while its field is null, and onDestroy unregisters
            // it and sets the field back to null, which keeps registration and unregistration
            // paired.
            IntentFilter downloaderFilter = new IntentFilter("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        // Listen for AudioCacheSaver messages
        //
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starts empty, meaning no save is in flight.
                savingFilename = "";
            }
        }
        // Listen for AudioCacheLoader messages
        //
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Starts empty, meaning no plain load is in flight.
                loadingFilename = "";
            }
        }

        // Listen to AudioCacheUpdater messages
        //
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so neither the result of that save nor
        // any later downloader or loader result is handled by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared here so that the saveIfChanged below is not skipped by startSaver's check
            // against savingFilename.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save if data changed (only)
        //
        saveIfChanged();
        // Detaching the listeners stops a map still held in the static registry from calling back
        // into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Only calls through to the base Service.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind creates a new ServiceBinder around this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Return an interface with the service ("this" service)
        //
        return new ServiceBinder<> (this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects an intent with an action. START and SET_ITEM do nothing beyond starting the
        // service. START_NOT_STICKY means a service the system kills is not recreated until it is
        // started or bound again.
        String action = intent.getAction();
        if (action.equals("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCache.action.START")) {
        } else
        if (action.equals("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCache.action.SAVE_CACHE")) {
            // Falls back to currentFilename when no name is given. If both are empty, startSaver
            // receives an empty name and does nothing. With ONLY_IF_CHANGED false, or absent, the
            // save runs even with nothing unsaved.
            String filename = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else
        if (action.equals("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCache.action.LOAD_CACHE")) {
            // An explicit name need not be the current file. In that case the plain LOADED branch
            // ignores the result unless the name matches currentFilename.
            String filename = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            startLoader(filename);
        } else
        if (action.equals("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCache.action.SET_ITEM")) {
        } else
        if (action.equals("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCache.action.DOWNLOAD")) {
            // Download a file
            //
            PendingIntent pendingIntent = intent.getParcelableExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.AUTOPLAY_INTENT");
            // The boolean result of download is not passed back to the sender; outcomes arrive
            // only as broadcasts.
            download(intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FROM_URI"),
                    intent.getBooleanExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.AUTOPLAY", false),
                    pendingIntent);
        } else
        if (action.equals("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCache.action.DELETE")) {
            // Delete a cached file
            //
            String fromUri = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FROM_URI");
            // The result is dropped here as well; listeners learn the outcome from the DELETED or
            // ERROR broadcast.
            deleteCached(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Determine if the cache in memory contains the specified key
     *
     * @param key
     * @return True if the file is to be, is currently, or has been downloaded
     */
    public final boolean isInCache(String key) {
        // False whenever cacheMap has been cleared by onDestroy.
        boolean res = false;
        if (cacheMap != null) {
            res = cacheMap.contains(key);
        }
        return res;
    }

    /**
     * Determine if the cache in memory contains the specified CacheItem
     *
     * @param key Cache item key
     * @return True if the file has been downloaded successfully
     */
    public final boolean isDownloaded(String key) {
        // False whenever cacheMap has been cleared by onDestroy.
        boolean res = false;
        if (cacheMap != null ) {
            res = cacheMap.isDownloaded(key);
        }
        return res;
    }

    /**
     * Get the CacheItem for the specified key
     *
     * @param key Cache item key
     * @return CacheItem - Includes the file path and current status
     */
    public final CacheItem getCacheItem(String key) {
        CacheItem result;

        // CacheItem.empty() is used when cacheMap is null, so callers receive an item object
        // instead of null.
        if (cacheMap != null) {
            result = cacheMap.getItem(key);
        } else {
            result = CacheItem.empty();
        }

        return result;
    }

    /**
     * Get the CacheItem path for the specified key
     *
     * @param key Cache item key
     * @return CacheItem path - path and filename
     */
    public final String getCachePath(String key) {
        // Gives "" when cacheMap is null; otherwise it returns whatever the map reports for the
        // key.
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getPath(key);
        }
        return result;
    }

    private boolean hasUnsavedChanges() {
        // Both times start at 0, so nothing counts as unsaved until some activity occurs. For
        // example, with lastSaveTime at 1000 and a status change at 1500, this is true; after the
        // SAVED result of a save started at 1600, it is false again.
        return (lastActivityTime > lastSaveTime);
    }
}
