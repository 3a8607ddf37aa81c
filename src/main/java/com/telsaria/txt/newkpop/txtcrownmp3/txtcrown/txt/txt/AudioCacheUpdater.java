/*
 * Marks one track downloaded in a cache file other than the current one, on the IntentService
 * worker thread. It uses the map registered for that file if there is one. Otherwise it reads the
 * file into a fresh map, or starts from an empty map when the file does not exist yet. It then
 * sets the filename, the downloaded flag and the status, and writes the whole map back. A
 * broadcast goes out for every SET_DOWNLOADED request and returns the filename, key, path and
 * autoplay extras, so the receiver can act on the download without a record of its own.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (a file
 * other than the current one) and saves that file. The map registered under the name is updated
 * if there is one, so a later switch back to it sees the download; otherwise the file is read.
 * Broadcasts SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, CANCELLED (an extra missing) or
 * ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 8102;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so each start enters the foreground at once. The
        // channel is the one AudioCacheService creates.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        // The superclass queues the intent for onHandleIntent and returns its restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action do nothing and send no broadcast.
        if (!"com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.KEY");
        String path = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.PATH");
        String action;
        // All three are needed: the file to change, the track key and the downloaded file's path.
        // Any one null or empty cancels the request.
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            action = "com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCacheUpdater.broadcast.CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = new AudioCacheMap(null);
                    // A missing file is not an error here: the map starts empty and the write
                    // below creates the file.
                    if (getFileStreamPath(filename).exists()) {
                        map.read(this, filename);
                    }
                }
                // The file lies in the cache folder, so its name is all the map keeps.
                map.setFilename(key, new File(path).getName());
                map.setDownloaded(key, true);
                // setStatus also calls the map's StatusListener when it has one; a map built here
                // has none.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // The whole map is written, since the file format has no way to update a single
                // item.
                map.write(this, filename);
                action = "com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                action = "com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCacheUpdater.broadcast.ERROR";
            } catch (IllegalArgumentException e) {
                // A status name the map does not know: the file is not a cache file.
                action = "com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCacheUpdater.broadcast.ERROR";
            }
        }
        Intent bri = new Intent(action);
        bri.addCategory(Intent.CATEGORY_DEFAULT);
        bri.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.AUDIO_CACHE_FILENAME", filename);
        bri.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.KEY", key);
        bri.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.PATH", path);
        // A request without AUTOPLAY is answered with false.
        bri.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.AUTOPLAY",
                intent.getBooleanExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.AUTOPLAY", false));
        PendingIntent autoPlay = intent.getParcelableExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.AUTOPLAY_INTENT");
        // The pending intent is added only when the request carried one, so receivers can test
        // whether the extra is there.
        if (autoPlay != null) {
            bri.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.AUTOPLAY_INTENT", autoPlay);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(bri);
    }
}
