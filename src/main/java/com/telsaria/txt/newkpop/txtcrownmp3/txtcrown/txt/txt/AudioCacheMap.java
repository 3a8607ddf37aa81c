/*
 * Keeps per-track cache state in a HashMap guarded by the map's own lock and adds an entry the
 * first time any field of a key is set. Reads never create entries: a missing key gives
 * CacheItem.empty(), status NONE, false or an empty path. The whole map is read from or written to
 * a private app file in one binary stream. setStatus is the only setter that also tells a
 * StatusListener, and it does so after the lock is released. Downloads sit in one shared folder
 * under names that generateFilename derives from the uri, and getPath joins that folder with an
 * item's stored name.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache items of one cache file, by key (a track's uri). The map is used from the main
 * thread, from CacheSyncTask and from the saver, loader and updater threads, so every access to
 * the items is synchronized.
 * <p>
 * File form (DataOutputStream): the item count, then per item the key, filename, persistent,
 * downloaded, progress, status name and playback position.
 */
public class AudioCacheMap {

    /**
     * One shared instance with no delete listener; its setters change it like any other map, for
     * every holder of EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface FileDeleteListener {
        void onFileDeleted(String key, String pathname, boolean result);
    }

    /**
     * setStatus reads this once into a local, so a listener cleared by another thread after the
     * null check is still called safely from that local copy.
     */
    StatusListener statusListener;
    FileDeleteListener deleteListener;

    /**
     * Guarded by this map's lock; every method that touches it is synchronized or locks on this.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The folder downloads go to: the app's own folder on shared storage (the one
     * Context.getExternalFilesDir gives), which needs no storage permission from API 19. Every
     * map uses the same folder.
     */
    public static String getFolder() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt/files/audio_cache").getAbsolutePath();
    }

    public synchronized boolean contains(String key) {
        // A null key gives false instead of reaching the HashMap.
        return key != null && items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * @return The item itself (changes to it are changes to the map), or CacheItem.empty()
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is never put into the map, so fields set on it are not stored here.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    // The setters add the key when it is not there yet
    //
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        // The listener is told outside the lock; it sends a broadcast.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.setStatus(key, status);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int percent) {
        item(key).progress = percent;
    }

    public synchronized void setFilename(String key, String filename) {
        item(key).filename = filename;
    }

    public synchronized void setPersistent(String key, boolean persistent) {
        item(key).persistent = persistent;
    }

    public synchronized void setPlaybackPosition(String key, int position) {
        item(key).playbackPosition = position;
    }

    /**
     * A file name for a uri: the hex MD5 of the uri plus the extension of its path, if it has a
     * short one. The same uri always gives the same name, so every cache file that holds the uri
     * points at the same file.
     */
    public String generateFilename(String from) {
        String name;
        try {
            // MD5 gives 128 bits, BigInteger with signum 1 reads them as a positive number, and
            // toString(16) drops leading zeros, so the name has at most 32 hex digits and fewer
            // when the hash starts with zero digits.
            byte[] hash = MessageDigest.getInstance("MD5").digest(from.getBytes(Charset.forName("UTF-8")));
            name = new BigInteger(1, hash).toString(16);
        } catch (NoSuchAlgorithmException e) {
            // The fallback is the 32-bit String hash in hex, at most 8 digits.
            name = Integer.toHexString(from.hashCode());
        }
        String path = Uri.parse(from).getPath();
        if (path != null) {
            int dot = path.lastIndexOf('.');
            // The dot must come after the last slash, and the extension, dot included, may be at
            // most 5 characters. For "/music/song.mp3" the dot is at 11 and the length is 15; 15 -
            // 11 = 4, so ".mp3" is added. "/a.b/file" has its dot before the slash and gets no
            // extension.
            if (dot > path.lastIndexOf('/') && path.length() - dot <= 5) {
                name += path.substring(dot);
            }
        }
        return name;
    }

    /**
     * @return The folder plus the key's filename, or "" when the key has no filename
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item != null && item.filename != null && item.filename.length() > 0) {
            // Only the bare name is stored; the folder is added on every call.
            return new File(getFolder(), item.filename).getAbsolutePath();
        }
        return "";
    }

    /**
     * Puts every item of the other map into this one; where both hold a key, the other map's
     * item wins.
     */
    public void merge(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            // The other map's entries are copied under its own lock and then put under this lock,
            // so the two locks are never held together and two maps merging into each other cannot
            // deadlock.
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (int i = 0; i < entries.size(); i++) {
                // The same CacheItem objects are put, so for these keys both maps then hold one
                // shared item, and a change through either map shows in both.
                items.put(entries.get(i).getKey(), entries.get(i).getValue());
            }
        }
    }

    /**
     * Writes the items to the app's file of that name.
     */
    public synchronized void write(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            // The count comes first so that read knows how many items follow.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // writeUTF cannot take null, so a missing filename is written as an empty string;
                // read returns it as empty, which getPath also treats as no file.
                out.writeUTF(item.filename != null ? item.filename : "");
                out.writeBoolean(item.persistent);
                out.writeBoolean(item.downloaded);
                out.writeInt(item.progress);
                // Status is stored by enum name, so a renamed or removed constant makes read fail
                // on older files with IllegalArgumentException.
                out.writeUTF(item.status.name());
                out.writeInt(item.playbackPosition);
            }
        } finally {
            // Closing the outer stream flushes the buffer and closes the file.
            out.close();
        }
    }

    /**
     * Reads the items that write wrote to the app's file of that name into this map. A missing
     * file throws FileNotFoundException, an unknown status name IllegalArgumentException.
     */
    public synchronized void read(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // Items are added to whatever the map already holds; a key that is already present is
            // replaced.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.filename = in.readUTF();
                item.persistent = in.readBoolean();
                item.downloaded = in.readBoolean();
                item.progress = in.readInt();
                // When valueOf throws, the items read before it stay in this map.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.playbackPosition = in.readInt();
                items.put(key, item);
            }
        } finally {
            in.close();
        }
    }
}
