/*
 * Holds an ordered list of AudioItem tracks and a current-track cursor, and the repeat and
 * playlist modes decide how moveToNext and moveToPrevious step and wrap. Builder copies tracks
 * straight from string-array resources. PlaylistExpander does the same but reads M3U entries, from
 * assets or over HTTP, into their tracks. PlaylistStore writes a whole playlist, cursor included,
 * to a JSON file and reads it back. All three fill the private item list directly and rely on the
 * private constructor to derive the asset folder from the id.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one playlist and the cursor the screen and the playback service move through
 * them. The id is the builder's path, e.g. "Audio499135/playlist_1", and its first part is the
 * assets folder of asset tracks, so a playlist rebuilt from the id keeps its folder.
 */
public class Playlist {

    /**
     * OFF stops at either end, ONE_TRACK repeats a track that completed by itself, and ALL_TRACKS
     * wraps in both directions; PlaylistStore saves the name and reads it back with valueOf, so
     * renaming a constant breaks stored playlists.
     */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * SHUFFLE reorders tracks only when a Builder in AUTOMATIC mode builds; the name is persisted
     * by PlaylistStore like RepeatMode.
     */
    public enum PlaylistMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * AUTOMATIC applies the playlist mode when building (a SHUFFLE playlist comes out shuffled);
     * MANUAL keeps the order the tracks were added in.
     */
    public enum BuildMode {
        MANUAL, AUTOMATIC
    }

    /**
     * MANUAL is a user's next or previous; COMPLETED is a track that ended by itself.
     */
    public enum MoveReason {
        MANUAL, COMPLETED
    }

    /**
     * isSamePlaylist compares this field; assigning a new id later does not update folder, which
     * the constructor derived once.
     */
    public String id;
    /**
     * Prefix for asset paths opened by readM3u; "" means asset paths are used as they stand.
     */
    public String folder;
    public String title;
    public String description;
    public String source;
    public String category;
    public String artwork;
    public String ownerClassName;
    public AudioService.State playerState = AudioService.State.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;

    /**
     * Only the nested Builder, PlaylistStore and PlaylistExpander add to this list, reaching it
     * directly; the AudioItem objects are shared with their source, not copied.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    // -1 means no current track.
    private int currentIndex = -1;

    /**
     * A null id becomes "". The folder is the text before the first slash, and only when that
     * slash is not at position 0: "a/b/c" gives "a", while "/a" and "abc" give "".
     */
    private Playlist(final String id) {
        this.id = id != null ? id : "";
        final int slash = this.id.indexOf('/');
        this.folder = slash > 0 ? this.id.substring(0, slash) : "";
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Without the validity check, -1 (no current track) would equal currentIndex and be reported
     * as current.
     */
    public boolean isCurrentIndex(final int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * -1 clears the current track; any other index outside the list is ignored.
     */
    public void setCurrentIndex(final int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The item's uri (for an asset, its path inside the folder), or "" outside the list.
     */
    public String getTrackUri(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : "";
    }

    /**
     * Matching uses AudioItem.isSameTrack and returns the first hit, so when a track appears twice
     * the later copies are never found.
     */
    public int indexOfItem(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null uri finds the first item whose uri is
     * null.
     */
    public int indexOfUri(final String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return true when the current index is on a track afterwards.
     */
    public boolean moveToNext(final MoveReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK plays a track that ended by itself again; a user's next still moves on.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == MoveReason.COMPLETED && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track this moves to the first one: -1 + 1 = 0. On the last of 3 tracks,
        // 2 + 1 = 3 is not below 3, so the repeat mode decides what happens.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // Past the last track only ALL_TRACKS wraps; the other modes stop there.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        // A false result leaves the index on the last track.
        return false;
    }

    public boolean moveToPrevious() {
        // Stepping back ignores ONE_TRACK: any index above 0 simply decreases, so 2 becomes 1.
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (items.isEmpty()) {
            return false;
        }
        // With no current track the first one becomes current; before the first only ALL_TRACKS
        // wraps.
        if (currentIndex == -1) {
            currentIndex = 0;
            return true;
        }
        // From index 0 with ALL_TRACKS the last track becomes current, so 0 becomes 2 in a 3-track
        // list; other modes stay on 0 and return false.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /**
     * Reorders the items at random. The current track moves to the front and stays current, so
     * every other track follows it.
     */
    public void shuffle() {
        // The current item is fetched before shuffling because its index means nothing afterwards;
        // with no current track the result is a plain random order and the index stays -1.
        final AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            // Removing the item and re-inserting it at 0 shifts the others right by one and keeps
            // their shuffled order.
            items.remove(current);
            items.add(0, current);
            currentIndex = 0;
        }
    }

    /**
     * Tracks are compared position by position with isSameTrack, so a shuffled copy of the same
     * tracks, a null or a list of another length all count as different.
     */
    public boolean hasSameOrder(final Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the ids are compared, so a playlist reloaded from a file or rebuilt from the same path
     * matches even when its tracks or order differ; isSameInstance is the identity test.
     */
    public boolean isSamePlaylist(final Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean isSameInstance(final Playlist other) {
        return this == other;
    }

    /**
     * Playlists are not synchronized: the screen and the playback service may change them only
     * on the main thread.
     */
    public static void checkState() {
        // A thread without a looper gets null from myLooper, so it fails this check too.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist used off the main thread");
        }
    }

    /**
     * True when any entry is a playlist file, which the expander has to read into tracks.
     */
    public static boolean isExpandable(final Context context, final int typesResId, final int filesResId) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesResId);
        final String[] files = res.getStringArray(filesResId);
        // Only indexes present in both arrays are checked, so a PLAYLIST type past the end of the
        // files array does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    // A missing entry of a shorter array reads as "".
    private static String entry(final String[] array, final int index) {
        return array != null && index < array.length && array[index] != null ? array[index] : "";
    }

    private static boolean isHttp(final String uri) {
        final String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Builds a playlist straight from the four resource arrays (one that needs no expanding).
     */
    public static class Builder {
        public String path;
        public String title;
        public String description;
        public String source;
        public String category;
        public String artwork;
        public String ownerClassName;
        /**
         * With the default MANUAL, the playlist keeps resource order even when playlistMode is
         * SHUFFLE.
         */
        public BuildMode buildMode = BuildMode.MANUAL;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(final Context context) {
            // The owner defaults to the screen that builds the playlist.
            ownerClassName = context != null ? context.getClass().getName() : null;
        }

        /**
         * The files array sets the track count, and missing titles, descriptions or types read as
         * "" through entry: 3 files with 2 titles give the third track the title "". Repeated
         * calls append in call order, and every entry is added as an item as it stands, including
         * PLAYLIST entries.
         */
        public Builder addTracks(final Context context, final int filesResId, final int titlesResId,
                                 final int descriptionsResId, final int typesResId) {
            final Resources res = context.getResources();
            final String[] files = res.getStringArray(filesResId);
            final String[] titles = res.getStringArray(titlesResId);
            final String[] descriptions = res.getStringArray(descriptionsResId);
            final String[] types = res.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.TrackType.fromString(entry(types, i))));
            }
            return this;
        }

        public Playlist build() {
            // path becomes the id (null gives ""), and its first segment becomes the asset folder;
            // the builder's item references are copied into the new list.
            final Playlist playlist = new Playlist(path);
            playlist.title = title;
            playlist.description = description;
            playlist.source = source;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.ownerClassName = ownerClassName;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            // Shuffling happens while the new playlist's index is still -1, so no track is pinned
            // to the front.
            if (buildMode == BuildMode.AUTOMATIC && playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files directory. loadState may be set to
     * CANCELLED from another thread; load checks it between reads.
     */
    public static class PlaylistStore {

        public enum LoadState {
            IDLE, READING, PARSING, DONE, ERROR, CANCELLED
        }

        /**
         * The field is volatile so that a CANCELLED written by another thread is seen at the
         * loading thread's next check.
         */
        public volatile LoadState loadState = LoadState.IDLE;
        // System.currentTimeMillis() at the save, read back by load.
        public long timestamp;
        /**
         * Set by the one-argument constructor for save; load replaces it only once every required
         * key has been read.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return loadState == LoadState.READING;
        }

        public boolean isParsing() {
            return loadState == LoadState.PARSING;
        }

        public boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        public boolean hasError() {
            return loadState == LoadState.ERROR;
        }

        // A cancel set by another thread is never overwritten.
        private void setLoadState(final LoadState state) {
            if (loadState != LoadState.CANCELLED) {
                loadState = state;
            }
        }

        /**
         * @throws java.io.FileNotFoundException when the file does not exist. A file that is not
         *                                       a playlist leaves hasError() true.
         */
        public void load(final Context context, final String filename) throws IOException {
            setLoadState(LoadState.READING);
            final StringBuilder text = new StringBuilder();
            Reader reader = null;
            try {
                reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
                final char[] buffer = new char[4096];
                int count;
                // Cancellation is checked after each read of up to 4096 chars; returning here
                // skips parsing, keeps the earlier playlist and leaves the state CANCELLED.
                while ((count = reader.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
            } catch (final IOException e) {
                // FileNotFoundException is an IOException, so a missing file also sets ERROR
                // before it is rethrown.
                setLoadState(LoadState.ERROR);
                throw e;
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
            setLoadState(LoadState.PARSING);
            try {
                final JSONObject json = new JSONObject(text.toString());
                // id, repeatMode, playlistMode, items and timestamp are required, and a missing
                // one throws JSONException, which ends in ERROR with the previous playlist kept.
                // The other playlist fields fall back to null, because put with a null value
                // leaves the key out on save.
                final Playlist loaded = new Playlist(json.getString("id"));
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.source = json.optString("source", null);
                loaded.category = json.optString("category", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                final JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    // Missing track fields read as "" because optString has no fallback here, so a
                    // track saved with a null title comes back with the title "".
                    final AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"), AudioItem.TrackType.fromString(track.optString("type")));
                    item.album = track.optString("album");
                    item.artist = track.optString("artist");
                    item.year = track.optString("year");
                    loaded.items.add(item);
                }
                // setCurrentIndex drops a saved index that does not fit the loaded tracks: 4 with
                // three tracks leaves -1, as does a missing key.
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                // If the timestamp is missing, the exception comes before the assignments below,
                // so neither timestamp nor playlist changes.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                setLoadState(LoadState.DONE);
            } catch (final JSONException e) {
                e.printStackTrace();
                setLoadState(LoadState.ERROR);
            } catch (final IllegalArgumentException e) {
                // An unknown mode name.
                e.printStackTrace();
                setLoadState(LoadState.ERROR);
            }
        }

        public void save(final Context context, final String filename) throws IOException {
            // The time is taken before serializing, so the field and the file hold the same value.
            timestamp = System.currentTimeMillis();
            final String text;
            try {
                final JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("source", playlist.source);
                json.put("category", playlist.category);
                json.put("artwork", playlist.artwork);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("playlistMode", playlist.playlistMode.name());
                // The index is written as it is, -1 included; load checks it again against the
                // loaded tracks.
                json.put("currentIndex", playlist.currentIndex);
                final JSONArray tracks = new JSONArray();
                for (int i = 0; i < playlist.items.size(); i++) {
                    final AudioItem item = playlist.items.get(i);
                    final JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("album", item.album);
                    track.put("artist", item.artist);
                    track.put("year", item.year);
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                json.put("items", tracks);
                text = json.toString();
            } catch (final JSONException e) {
                // Wrapping the exception means save throws only IOException; the text is built
                // before the file is opened, so this failure leaves any existing file untouched.
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces an existing file of that name rather than appending to it.
            final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }

        /**
         * The playlist read by load, or null when nothing was read.
         */
        public Playlist toPlaylist(final Context context) {
            // After the one-argument constructor this returns that playlist until a load replaces
            // it.
            return playlist;
        }
    }

    /**
     * Builds a playlist from the four resource arrays, reading each playlist-file entry (an M3U
     * asset or http(s) URL) into its tracks. cancel() stops it between entries and lines.
     */
    public static class PlaylistExpander {

        private enum Phase {
            IDLE, EXPANDING, BUILDING, DONE
        }

        /**
         * These four are copied to the playlist only in build, so they can be set at any time
         * before it.
         */
        public String description;
        public String source;
        public String category;
        public String artwork;
        // Opens an asset M3U; the manager sets it.
        public AssetManager assets;

        private final Playlist playlist;
        /**
         * Both fields are volatile so that isExpanding, isBuilding and cancel can be used from a
         * thread other than the one expanding.
         */
        private volatile Phase phase = Phase.IDLE;
        private volatile boolean cancelled;

        /**
         * The id fixes the folder that asset M3U paths are opened under, as in the Playlist
         * constructor.
         */
        public PlaylistExpander(final String id, final String title) {
            playlist = new Playlist(id);
            playlist.title = title;
        }

        public boolean isExpanding() {
            return phase == Phase.EXPANDING;
        }

        public boolean isBuilding() {
            return phase == Phase.BUILDING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        public PlaylistExpander addTracks(final String[] files, final String[] titles,
                                          final String[] descriptions, final String[] types) {
            // Entries are handled in order, so tracks read from an M3U take that entry's place in
            // the list, and a playlist-file entry's description goes to every track it yields. A
            // cancel stops before the next entry, and the tracks added so far stay. The phase
            // stays EXPANDING until build.
            phase = Phase.EXPANDING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                final AudioItem.TrackType type = AudioItem.TrackType.fromString(entry(types, i));
                if (type == AudioItem.TrackType.PLAYLIST) {
                    try {
                        readM3u(files[i], entry(descriptions, i));
                    } catch (final IOException e) {
                        // A list that cannot be read is left out; the other entries still count.
                        e.printStackTrace();
                    }
                } else {
                    playlist.items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                }
            }
            return this;
        }

        /**
         * @return the playlist, or null when the expansion was cancelled.
         */
        public Playlist build() {
            // BUILDING lasts only for the assignments below, and the phase ends DONE even when the
            // result is null.
            phase = Phase.BUILDING;
            playlist.description = description;
            playlist.source = source;
            playlist.category = category;
            playlist.artwork = artwork;
            phase = Phase.DONE;
            return cancelled ? null : playlist;
        }

        /**
         * Adds the entries of an M3U file. "#EXTINF:seconds,title" names the next entry, and -1
         * seconds marks a live stream. Relative entries resolve against the list's own place.
         */
        private void readM3u(final String file, final String description) throws IOException {
            // remote decides both how the list is opened and how its relative lines are resolved.
            final boolean remote = isHttp(file);
            final InputStream in;
            if (remote) {
                final HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                // Connect and read timeouts of 15 seconds stop a stalled server from holding the
                // expansion; a timeout surfaces as an IOException, and addTracks skips that entry.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            } else {
                // Asset paths are relative to the playlist's folder.
                in = assets.open(playlist.folder.length() > 0 ? playlist.folder + "/" + file : file);
            }
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String title = null;
                boolean stream = false;
                String line;
                // cancelled is checked before each line, so a cancel stops in the middle of a
                // list, and the finally block still closes the reader.
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    // For "#EXTINF:-1,Live Radio" the title is "Live Radio" and stream is true;
                    // "#EXTINF:215" has no comma and gives no title. A second #EXTINF before any
                    // entry replaces the first.
                    if (line.startsWith("#EXTINF:")) {
                        final int comma = line.indexOf(',');
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                        stream = line.startsWith("#EXTINF:-");
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        final String uri;
                        if (remote) {
                            uri = new URL(new URL(file), line).toString();
                        } else if (isHttp(line)) {
                            uri = line;
                        } else {
                            // A local entry takes the list's directory: "b.mp3" in "lists/a.m3u"
                            // gives "lists/b.mp3". With no slash in file, lastIndexOf gives -1 and
                            // -1 + 1 = 0, so the line is used alone; the result stays relative to
                            // the playlist folder like the other asset uris.
                            uri = file.substring(0, file.lastIndexOf('/') + 1) + line;
                        }
                        // Only http(s) uris can be STREAM or LINK, so an #EXTINF with negative
                        // seconds before a local entry still gives ASSET.
                        final AudioItem.TrackType type = !isHttp(uri) ? AudioItem.TrackType.ASSET
                                : (stream ? AudioItem.TrackType.STREAM : AudioItem.TrackType.LINK);
                        playlist.items.add(new AudioItem(uri,
                                title != null && title.length() > 0 ? title : uri.substring(uri.lastIndexOf('/') + 1),
                                description, type));
                        // Resetting both here makes an #EXTINF apply only to the entry right after
                        // it.
                        title = null;
                        stream = false;
                    }
                }
            } finally {
                reader.close();
            }
        }
    }
}
