/*
 * Downloads over HTTP on the worker thread of an IntentService, which handles one queued intent at
 * a time. onStartCommand runs on the main thread as each intent arrives, before any of them is
 * handled, so a cancellation is recorded at once while the intent still goes through the queue. A
 * download broadcasts DOWNLOADING, then PROGRESS reports, and ends with one of DOWNLOADED,
 * CANCELLED or ERROR. Every broadcast echoes the request's extras so receivers can match it.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and reports through local
 * broadcasts that hand back the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and
 * AUTOPLAY_INTENT.
 */
public class FileDownloader extends IntentService {

    /**
     * Uris to stop. A CANCEL is noted here as soon as it arrives, so it reaches a running
     * download, and is dropped when it reaches the head of the queue: by then every download of
     * the uri queued before it has been stopped, and later ones are not touched.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        // The name is the one IntentService gives its worker thread.
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String from = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FROM_URI");
            if (from != null) {
                // The intent is still queued by super, so its later removal in onHandleIntent
                // keeps the set balanced.
                cancelled.add(from);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FROM_URI");
        // For example, with the queue "download u", "download u", "cancel u": u is added at once,
        // the first download stops while reading, the second is skipped with CANCELLED, and the
        // cancel then removes u.
        if ("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (from != null) {
                cancelled.remove(from);
            }
            return;
        }
        // A download cancelled while it waited in the queue does not start.
        if (from != null && cancelled.contains(from)) {
            send(newBroadcast("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.FileDownloader.broadcast.CANCELLED", intent));
            return;
        }
        File file = new File(intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only 200 counts as success; any other code ends with ERROR, with a message such as
            // "HTTP 404 Not Found".
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // Parameters such as "; charset=UTF-8" are not part of the MIME type.
            String type = connection.getContentType();
            if (type != null) {
                int semicolon = type.indexOf(';');
                if (semicolon >= 0) {
                    type = type.substring(0, semicolon);
                }
                // "Audio/MPEG; charset=x" becomes "audio/mpeg", so the UNACCEPTABLE_MIME_TYPES
                // entries must be lower case to match.
                type = type.trim().toLowerCase();
            }
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null && unacceptable.contains(type)) {
                sendError(intent, "Unacceptable content type " + type);
                return;
            }
            // getContentLength returns -1 when the server gives no length, and TOTAL_BYTES is then
            // sent as -1.
            long totalBytes = connection.getContentLength();
            send(newBroadcast("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.FileDownloader.broadcast.DOWNLOADING", intent));

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            boolean stopped = false;
            try {
                byte[] buffer = new byte[8192];
                long receivedBytes = 0;
                long lastProgressTime = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before the write, so a cancel takes effect
                    // within one more 8192-byte block.
                    if (cancelled.contains(from)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    receivedBytes += count;
                    // At most two progress reports a second; the first block always reports.
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, which makes the first block report.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent bri = newBroadcast("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.FileDownloader.broadcast.PROGRESS", intent);
                        bri.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.PROGRESS_BYTES", receivedBytes);
                        bri.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.TOTAL_BYTES", totalBytes);
                        send(bri);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (stopped) {
                // The partial file is deleted before CANCELLED is sent, so receivers never see a
                // half-written file.
                file.delete();
                send(newBroadcast("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.FileDownloader.broadcast.CANCELLED", intent));
            } else {
                send(newBroadcast("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.FileDownloader.broadcast.DOWNLOADED", intent));
            }
        } catch (IOException e) {
            // A partly written file is not kept.
            file.delete();
            // The error message is the exception's toString, which includes its class name.
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // A broadcast that hands back the request's extras
    //
    private Intent newBroadcast(String action, Intent request) {
        // AUTOPLAY defaults to false, and AUTOPLAY_INTENT is copied only when the request has one.
        Intent bri = new Intent(action);
        bri.addCategory(Intent.CATEGORY_DEFAULT);
        bri.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FROM_URI",
                request.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FROM_URI"));
        bri.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.TO_PATH",
                request.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.TO_PATH"));
        bri.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.AUDIO_CACHE_FILENAME"));
        bri.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.AUTOPLAY",
                request.getBooleanExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.AUTOPLAY", false));
        PendingIntent autoPlay = request.getParcelableExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.AUTOPLAY_INTENT");
        if (autoPlay != null) {
            bri.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.AUTOPLAY_INTENT", autoPlay);
        }
        return bri;
    }

    private void sendError(Intent request, String message) {
        Intent bri = newBroadcast("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.FileDownloader.broadcast.ERROR", request);
        bri.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.ERROR_MESSAGE", message);
        send(bri);
    }

    private void send(Intent bri) {
        // Local broadcasts reach only receivers registered in this app process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(bri);
    }
}
