/*
 * Runs as an IntentService, which handles each request on a worker thread, one at a time, so it
 * can open connections and write files directly. onHandleIntent reads the track, its asset folder
 * and a RingtoneManager type from the extras, calls setSound and broadcasts the outcome. setSound
 * picks the target folder and MediaStore flag for the type and creates the destination: a
 * MediaStore entry from Q on, a plain file before. It then copies the track bytes from an asset,
 * the download cache or the network, and registers the result as the system default.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to MediaStore
 * and makes it the default sound of that type. Answers with a local RINGTONE_SET or ERROR
 * broadcast.
 */
public class SetRingtoneService extends IntentService {

    // The cache index file the screen switches AudioCacheService to (Audio499135.CACHE_FILENAME)
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The name labels the worker thread that IntentService creates.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The reply starts as ERROR and becomes RINGTONE_SET only when setSound returns true, so a
        // missing extra and a false result both answer ERROR.
        String action = "com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.SetRingtoneService.ERROR";
        try {
            AudioItem item = intent.getParcelableExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.SetRingtoneService.AUDIO_FOLDER");
            // -1 when the extra is absent, which matches no case in setSound and so gives false.
            int type = intent.getIntExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.SetRingtoneService.RINGTONE_TYPE", -1);
            if (item != null && item.uri != null && setSound(item, folder, type)) {
                action = "com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.SetRingtoneService.RINGTONE_SET";
            }
        } catch (Exception e) {
            // Storage, network, MediaStore and settings failures all end in ERROR
            e.printStackTrace();
        }
        Intent bri = new Intent(action);
        bri.addCategory(Intent.CATEGORY_DEFAULT);
        // Every category on an intent must appear in a receiver's filter, so receivers of these
        // replies need CATEGORY_DEFAULT in their filters.
        LocalBroadcastManager.getInstance(this).sendBroadcast(bri);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        // Each RingtoneManager type maps to its public folder and to the MediaStore column that
        // marks the entry as that kind of sound; any other value returns before anything is
        // created.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                return false;
        }
        // The file keeps the track's own name: "songs/a.mp3" or "http://host/a.mp3?x=1" give "a.mp3"
        String filename = Uri.parse(item.uri).getLastPathSegment();
        // A uri ending in a slash has no last segment to name the file, so nothing is created.
        if (filename == null || filename.length() == 0) {
            return false;
        }
        Uri newUri = null;
        File file = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Since Android 10 MediaStore owns the public folders: it makes the entry and its
            // file, and the track is written through the entry
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, filename);
            values.put(MediaStore.Audio.Media.RELATIVE_PATH, directory);
            values.put(MediaStore.Audio.Media.TITLE, item.title);
            values.put(MediaStore.Audio.Media.MIME_TYPE, URLConnection.guessContentTypeFromName(filename));
            values.put(flag, true);
            // A null from insert means no entry was made; nothing has been copied at that point.
            newUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (newUri == null) {
                return false;
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // mkdirs also creates missing parent folders; a folder that cannot be made stops here.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }
            // The FileOutputStream below replaces any file of the same name in that folder.
            file = new File(dir, filename);
        }

        InputStream in;
        HttpURLConnection connection = null;
        // Only asset and link tracks can be copied; other track types return false.
        if (item.isAsset()) {
            // Asset tracks live under the playlist folder when one is set (as the screen opens them)
            in = getAssets().open(folder != null && folder.length() > 0
                    ? folder + "/" + item.uri : item.uri);
        } else if (item.isLink()) {
            // A copy the cache already holds saves downloading the track again
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
            // A null map, a track not marked downloaded, or a cached file that no longer exists
            // all fall through to downloading from item.uri.
            if (cacheMap != null && cacheMap.isDownloaded(item.uri)
                    && new File(cacheMap.getPath(item.uri)).exists()) {
                in = new FileInputStream(cacheMap.getPath(item.uri));
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                in = connection.getInputStream();
            }
        } else {
            return false;
        }
        // The output is closed before the input, and the connection is dropped only after its
        // stream is closed; a read or write failure still runs both finally blocks before the
        // exception reaches onHandleIntent.
        try {
            OutputStream out = newUri != null
                    ? getContentResolver().openOutputStream(newUri) : new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }

        // From Q the entry already carries the type flag, so only the default has to be set;
        // before Q the entry is made after the copy, so it points at a complete file.
        if (newUri != null) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
            return true;
        }
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.TITLE, item.title);
        values.put(MediaStore.Audio.Media.MIME_TYPE, URLConnection.guessContentTypeFromName(filename));
        values.put(flag, true);
        // getContentUriForPath picks the MediaStore table, internal or external, that matches
        // where the path lies.
        newUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
        if (newUri == null) {
            return false;
        }
        // This changes a system setting; if the platform refuses, the exception reaches
        // onHandleIntent and the reply is ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
        return true;
    }
}
