/*
 * Saves a registered cache map on the IntentService worker thread and reports the result by local
 * broadcast. The map is found by name through AudioCacheService, so it must be registered before
 * the save request is sent, or the request ends as CANCELLED. The write holds the map's lock, so
 * setters on other threads wait for it and cannot change the map in the middle of a save.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to the app's
 * file of that name, and broadcasts SAVED, CANCELLED (no map registered under the name) or ERROR
 * with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 8101;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so each start enters the foreground at once. The
        // channel is the one AudioCacheService creates.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        // The superclass queues the intent for onHandleIntent on its worker thread and returns its
        // restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action;
        if (map == null) {
            action = "com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                // The map stays registered and can change after this; the file keeps its state as
                // of this write.
                map.write(this, filename);
                action = "com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                action = "com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent bri = new Intent(action);
        bri.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename is echoed so receivers can tell which save finished when several are
        // queued.
        bri.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bri);
    }
}
