/*
 * Runs on the IntentService worker thread, one request at a time, so file reads stay off the main
 * thread. For a request with a name, the app file is read into a fresh map, and the map is
 * registered with AudioCacheService before any broadcast goes out, so a receiver of LOADED can
 * fetch it at once. Every request ends in exactly one local broadcast, whether it succeeds, fails
 * or has no name. The broadcast echoes the filename and the MERGE_AND_DELETE flag, so the receiver
 * can match it to its request.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into a new cache map and registers it under that name
 * (AudioCacheService.registerCacheMap), then broadcasts LOADED, FILE_NOT_FOUND, CANCELLED (no
 * name given) or ERROR with FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FILENAME");
        String action;
        if (filename == null || filename.length() == 0) {
            action = "com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCacheLoader.broadcast.CANCELLED";
        } else {
            try {
                // Registration happens only after read returns, so a map left half filled by a
                // failed read is never registered.
                AudioCacheMap map = new AudioCacheMap(null);
                map.read(this, filename);
                AudioCacheService.registerCacheMap(filename, map);
                action = "com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException e) {
                action = "com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                action = "com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCacheLoader.broadcast.ERROR";
            } catch (IllegalArgumentException e) {
                // A status name the map does not know: the file is not a cache file.
                action = "com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent bri = new Intent(action);
        bri.addCategory(Intent.CATEGORY_DEFAULT);
        bri.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FILENAME", filename);
        // A request without the flag is answered with false.
        bri.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(bri);
    }
}
