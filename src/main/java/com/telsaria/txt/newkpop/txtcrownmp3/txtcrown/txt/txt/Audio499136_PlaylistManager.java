package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves playlists on a worker thread.
 */
public class Audio499136_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.Audio499136.PlaylistManager.";
    /**
     * Extras use a different prefix from actions, so receivers must use these constants rather
     * than build the keys themselves.
     */
    private static final String EXTRA_PREFIX = "com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.PlaylistManager.";
    /**
     * This preferences file holds the status written by updateStatus and read by readStatus.
     */
    private static final String PREFS_NAME = "com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.Audio499136.PlaylistManager";
    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
    public static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
    public static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. This is used when a load intent carries no age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // one day
    private static final String STATUS = "STATUS";

    /*
     * Playlist shared with the callers of this service.
     */
    private static Playlist sharedPlaylist = null;

    /*
     * Volatile variables that can be modified on a different thread to halt the
     * processing running on this one.
     */
    private volatile Playlist.PlaylistStore playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;

    /**
     * The status is volatile because onDestroy reads it on the main thread while the worker thread
     * updates it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio499136_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio499136_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent to use when asking the service to load a playlist.
     *
     * @param context  Host context.
     * @param filename Path to the file containing the serialized playlist to be loaded.
     * @return An intent that can be passed to the service to load the playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component means only this service receives the intent.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio499136_PlaylistManager.class);

        intent.putExtra(FILENAME_EXTRA, filename);

        // Zero turns off the age check in loadPlaylist.
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L /* don't check the age */);

        return intent;
    }

    /**
     * Loads a playlist from a file.
     *
     * @param filename      The file that contains the playlist representation.
     * @param ageThreshold  Maximum age, in milliseconds, of the file. If the file is older than the threshold, it will
     *                      <b>not</b> be loaded.
     * @return The {@link Playlist} read from the file. If no file was loaded, <code>null</code> is returned.
     */
    private Playlist loadPlaylist(String filename, long ageThreshold) {

        // A new loader replaces the previous one. A cancel that lands just before this line marks
        // only the old loader, so onHandleIntent also checks the cancelled flag after loading.
        playlistLoader = new Playlist.PlaylistStore();

        Playlist playlist = null;

        if (playlistLoader != null) {

            try {

                // The time is taken before reading, so the read itself does not count toward the
                // file's age.
                long now = System.currentTimeMillis();

                playlistLoader.load(Audio499136_PlaylistManager.this, filename);

                /*
                 * Unless loading was cancelled or failed, check that the file
                 * is not too old.
                 */
                if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
                    long age = (now - playlistLoader.timestamp);
                    // A threshold of zero or less turns the check off. A timestamp in the future,
                    // giving a negative age, counts as stale. With the one-day default, a file
                    // written 90,000,000 ms ago is older than 86,400,000 ms and is not loaded.
                    if (ageThreshold > 0 && (age < 0 || age > ageThreshold)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasError()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN if no status has been written yet. valueOf throws IllegalArgumentException
     * if the stored name no longer matches a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                newStatus = PlaylistStatus.valueOf(prefs
                        .getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return newStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * This sets the playlist that the next expand or save request works on.
     */
    static void setSharedPlaylist(Playlist sharedPlaylist) {
        Audio499136_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

    /**
     * Writes the playlist to a file.
     *
     * @param playlist The playlist to be saved.
     * @param filename Path to the file where to save the serialized playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null or empty filename, or no playlist, is reported as ERROR_SAVING. The error
        // broadcast then carries no filename if it was null.
        if (playlist == null || filename == null
                || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null /* playlist ID not set yet */);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistStore(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    Intent playlistReadyIntent = new Intent();
                    playlistReadyIntent.setAction(ACTION_PLAYLIST_SAVED);
                    playlistReadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistReadyIntent.putExtra(FILENAME_EXTRA, filename);
                    broadcastManager.sendBroadcast(playlistReadyIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null /* playlist ID not set yet */);
                }
            }
        }
    }

    /**
     * Updates both the shared preference (for outside access) and the internal status variable so that they both hold
     * the new status.
     *
     * @param status The new status.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS, status.name());
                // commit writes synchronously, so readStatus sees the new status as soon as this
                // returns. Blocking is acceptable because this runs on the worker thread.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an error code and the file or playlist that was involved.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the current status, so callers must call updateStatus before broadcastError.
        errorIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            errorIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * @return The shared playlist, which is set by the callers or replaced when the service loads or expands a
     * playlist, or <code>null</code> if no such playlist exists.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Audio499136_PlaylistManager.readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Audio499136_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
      /*
       * The loader is not cancelled while saving, so that the save
       * is not interrupted.
       */
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isReading() || playlistLoader.isParsing())) {
            playlistLoader.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
        }

        if (playlistExpander != null
                && (playlistExpander.isExpanding() || playlistExpander.isBuilding())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * @see {@link IntentService#onHandleIntent(Intent)}
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {

                Playlist loadedPlaylist = null;

                // LOADING is written before the filename is checked, so readers see a load in
                // progress even for a request that fails at once.
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                final long ageThreshold = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
                        DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {

                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null /* no playlist ID yet */);

                } else {

                    loadedPlaylist = loadPlaylist(filename, ageThreshold);

                    // Cancellation is checked before the null result, so a cancelled load sends
                    // ACTION_ERROR with CANCELLED_LOADING, not ACTION_PLAYLIST_NOT_LOADED.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {

                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null /* no playlist ID yet */);

                    } else {

                        if (loadedPlaylist == null) {

                            // STATUS_EXTRA tells receivers why nothing was loaded: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
                            notLoadedIntent.putExtra(FILENAME_EXTRA, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);

                        } else {

                            if (loadedPlaylist != null) {
                                Intent playlistReadyIntent = new Intent();
                                playlistReadyIntent.setAction(ACTION_PLAYLIST_LOADED);
                                playlistReadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only after a successful load,
                                // after AudioService.onPlaylistLoaded has already been called with
                                // it.
                                sharedPlaylist = loadedPlaylist;
                                playlistReadyIntent.putExtra(FILENAME_EXTRA, filename);
                                playlistReadyIntent.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(playlistReadyIntent);
                            }
                        }
                    }
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

                Playlist expandedPlaylist = null;

                updateStatus(PlaylistStatus.EXPANDING);

                /*
                 * Expansion works on the shared playlist as it is when the
                 * request is handled.
                 */
                final Playlist basePlaylist = sharedPlaylist;

                if (basePlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null /* no filename */, null /* no playlist ID */);
                } else {

                    // The id is captured here so the error broadcasts below can still report which
                    // playlist was involved.
                    final String basePlaylistId = basePlaylist.id;

                    // All four extras must name string-array resources. With the default 0,
                    // getStringArray throws Resources.NotFoundException, which is not caught here.
                    final int fileListResId = intent.getIntExtra(
                            FILES_RES_ID_EXTRA, 0 /* invalid resource ID */);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA,
                            0 /* invalid resource ID */);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA,
                            0 /* invalid resource ID */);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA,
                            0 /* invalid resource ID */);
                    final String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // An empty filename disables saving. A missing filename with the flag set
                    // still calls savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfter =
                            !"".equals(filename)
                                    && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false /* by default, don't save */);

                    // The cancelled flag is checked before any resources are read, so a cancel
                    // that came earlier skips the expansion entirely.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null /* no filename */, basePlaylist.id);
                        return;
                    } else {
                        if (basePlaylist != null) {
                            Resources res = this.getResources();
                            if (res != null) {
                                playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                                if (playlistExpander != null) {
                                    String[] files = res.getStringArray(fileListResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // The expander starts from the base playlist's id and title and
                                    // takes its description, source, category and artwork. Only the
                                    // tracks come from the resources.
                                    playlistExpander.description = basePlaylist.description;
                                    playlistExpander.source = basePlaylist.source;
                                    playlistExpander.category = basePlaylist.category;
                                    playlistExpander.artwork = basePlaylist.artwork;
                                    playlistExpander.assets = getAssets();
                                    expandedPlaylist = playlistExpander
                                            .addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null /* no filename */, basePlaylistId);
                    } else {
                        if (expandedPlaylist == null) {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null /* no filename */, basePlaylistId);
                        } else {
                            updateStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the expanded playlist, before the shared
                            // playlist is replaced by it.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent playlistReadyIntent = new Intent();
                                playlistReadyIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                playlistReadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                sharedPlaylist = expandedPlaylist;
                                playlistReadyIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(playlistReadyIntent);
                            }

                            // Saving happens after the EXPANDED broadcast, so the status moves on
                            // to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfter) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                    }
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {

                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra(FILENAME_EXTRA));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Once set, cancelled stays true for the rest of this service instance. Any load
                // or expand handled later by the same instance reports cancellation.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
