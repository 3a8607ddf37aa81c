/*
 * Plays one playlist's tracks with a single MediaPlayer that is rebuilt for every track. Start
 * intents carry the commands: play, pause, stop, next and previous. Screens read state through the
 * binder and learn of changes from local broadcasts. A PLAY aimed at another playlist waits in the
 * pending fields, and a playlist manager then calls onPlaylistLoaded on the static instance to
 * start it. The playback path runs play, then startTrack, then prepareAsync, then onPrepared, and
 * on to onCompletion or onError. setState keeps the service's state and the playlist's playerState
 * in step.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Commands arrive as start intents; the
 * screens read the rest through the binder and hear about changes through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared. Only Playing and Paused have a player
     * that can be queried.
     */
    public enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Screens get these through the get...Action methods to build their start intents.
     */
    private static final String ACTION_PLAY = "com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.audio.action.STOP";
    private static final String ACTION_NEXT = "com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.audio.action.PREVIOUS";

    /**
     * Read from a PLAY intent: which track, which playlist, and the PendingIntent that asks a
     * manager to load that playlist.
     */
    private static final String EXTRA_TRACK_INDEX = "com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.PLAYLIST_LOAD_INTENT";

    /**
     * The screens switch the cache service to this index file (their CACHE_FILENAME), and the
     * cache service registers its map under it, so downloaded links are looked up there.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The managers report loads and expansions through static calls, so the running service is
     * kept here. They call from their worker threads, hence volatile.
     */
    private static volatile AudioService instance;

    /**
     * Milliseconds at which the next track starts; used once, then back to 0.
     */
    public int startPosition = 0;

    /**
     * Bound to the main looper so that onPlaylistLoaded, called from worker threads, changes
     * service fields on the same thread as onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    private boolean streaming;
    /**
     * Each call to play sets this back to true, so a false from setResumePlayback covers one
     * request only.
     */
    private boolean resumePlayback = true;

    // An autoplay request waiting for its playlist to be loaded by a playlist manager.
    private String pendingPlaylistId;
    /**
     * -1 means no index was given; play then falls back to the current track or to 0.
     */
    private int pendingTrackIndex = -1;
    private PendingIntent pendingLoadIntent;

    public static void onPlaylistLoaded(final Playlist loadedPlaylist) {
        // Read once into a local, so an onDestroy that clears instance meanwhile cannot cause a
        // null dereference inside the posted task.
        final AudioService service = instance;
        if (service != null && loadedPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the playlist an autoplay request is waiting for is taken over.
                    if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(loadedPlaylist.id)) {
                        int index = service.pendingTrackIndex;
                        service.pendingPlaylistId = null;
                        service.pendingLoadIntent = null;
                        // The waiting request always starts afresh: startPosition and
                        // resumePlayback are cleared so the loaded list does not resume a paused
                        // track or seek.
                        service.setPlaylist(loadedPlaylist);
                        service.startPosition = 0;
                        service.resumePlayback = false;
                        service.play(index);
                    }
                }
            });
        }
    }

    public static void onPlaylistExpanded(final Playlist expandedPlaylist) {
        // The playlist an autoplay request waits for had no saved file and was built instead: the
        // built list is taken over as a loaded one is.
        onPlaylistLoaded(expandedPlaylist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set only here, so static calls that arrive before the service is created are dropped.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if no newer instance has replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // An autoplay request for a playlist the service is not on waits for the manager to
            // load that playlist (see onPlaylistLoaded).
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                pendingLoadIntent = loadIntent;
                sendLoadIntent();
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause during Preparing is ignored, and the track starts once it is prepared.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // moveToNext returns false when the playlist has no next track for a manual move, and
            // the current track then keeps playing.
            if (playlist != null && playlist.moveToNext(Playlist.MoveReason.MANUAL)) {
                startTrack();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                startTrack();
            }
        }
        // The system does not recreate the service after killing it, so a null intent arrives only
        // if some caller sends one.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Applied to one track only: a startPosition of 30000 seeks to 30 s, and the reset to 0
        // means the following track starts at the beginning.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist's repeat and shuffle modes decide which track follows, if any.
        if (playlist != null && playlist.moveToNext(Playlist.MoveReason.COMPLETED)) {
            startTrack();
        } else {
            // Stops the service too, through stop().
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The failure is reported and the player released, but the service keeps running.
        fail();
        // Handled here, so the player does not also report a completion.
        return true;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * The track the player was last opened on, which can differ from the playlist's cursor; null
     * before the first track.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        // Falls back from the title to the uri, then to an empty string.
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri != null ? currentItem.uri : "";
    }

    public State getState() {
        return state;
    }

    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while the source is a URL rather than an asset or a downloaded file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public int getDuration() {
        // Returns -1 whenever no prepared player exists, including while Preparing.
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        // Ignored unless prepared; the broadcast carries the requested milliseconds, not the
        // position the player actually reaches.
        if (isPrepared()) {
            player.seekTo(ms);
            Intent intent = newBroadcast("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.broadcast.POSITION_CHANGED");
            intent.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.SEEK_POSITION", ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist these defaults are reported, and setRepeatMode has nothing to store
        // into.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /**
     * With false, the next PLAY starts the track afresh (at startPosition) even if it is the
     * paused current track.
     */
    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    private void play(int index) {
        // An empty or missing playlist does nothing, and the state is not changed.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // For example, with 5 tracks and index -1, the current index 3 is used; if the current
        // index is also invalid, track 0 is used.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        boolean resume = resumePlayback;
        resumePlayback = true;
        // The paused track picks up where it was; the playlist may be another instance of the same
        // list, so the track is matched by uri.
        if (resume && state == State.Paused && currentItem != null && item != null
                && currentItem.uri != null && currentItem.uri.equals(item.uri)) {
            // The resume path skips startTrack, so no TRACK_CHANGED or now-playing broadcast is
            // sent and the player keeps its position.
            playlist.setCurrentIndex(index);
            player.start();
            setState(State.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack();
    }

    private void startTrack() {
        // The old player is always released first, so only one player ever exists.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            setState(State.Stopped);
            return;
        }
        // Broadcast order per track: TRACK_CHANGED, then STATE_CHANGED (Preparing), then
        // NOW_PLAYING_TEXT_CHANGED, then Playing once onPrepared runs.
        broadcastManager.sendBroadcast(newBroadcast("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.broadcast.TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                streaming = false;
                // The asset path joins the playlist folder and the uri: folder "a" with uri
                // "b.mp3" opens "a/b.mp3". The descriptor is closed as soon as the player has
                // taken its offset and length.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                // A link the cache service holds downloaded plays from its local file.
                String path = null;
                if (currentItem.isLink()) {
                    AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
                    if (cacheMap != null && cacheMap.isDownloaded(currentItem.uri)) {
                        path = cacheMap.getPath(currentItem.uri);
                    }
                }
                // Any non-asset without a cached file counts as streaming, including a link whose
                // download is not finished.
                streaming = path == null;
                player.setDataSource(path != null ? path : currentItem.uri);
            }
            setState(State.Preparing);
            Intent intent = newBroadcast("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intent.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.NOW_PLAYING_TEXT", getNowPlayingText());
            broadcastManager.sendBroadcast(intent);
            player.prepareAsync();
        } catch (Exception e) {
            // IOException, or IllegalArgumentException/IllegalStateException for a source the
            // player rejects: either way the track cannot be opened.
            e.printStackTrace();
            fail();
        }
    }

    private void stop() {
        // Releases the player and ends the service; a later start intent creates it anew.
        releasePlayer();
        setState(State.Stopped);
        stopSelf();
    }

    private void fail() {
        // The message is built before the release, from the text of the track that failed.
        String message = getString(R.string.error_playing_track, getNowPlayingText());
        releasePlayer();
        // Stopped goes first: the screen blanks the title on Stopped, then shows the message.
        setState(State.Stopped);
        Intent intent = newBroadcast("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.broadcast.ERROR");
        intent.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void sendLoadIntent() {
        try {
            // If the PendingIntent was cancelled, the waiting request is dropped and nothing
            // plays.
            pendingLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            pendingPlaylistId = null;
            pendingLoadIntent = null;
        }
    }

    private void setState(State state) {
        this.state = state;
        if (playlist != null) {
            // Keeps the playlist's own record of the player state in step with the service's.
            playlist.playerState = state;
        }
        Intent intent = newBroadcast("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.broadcast.STATE_CHANGED");
        intent.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.STATE", state.name());
        // Carries the player type's ordinal from the preferences, read at every state change.
        intent.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.PLAYER_TYPE",
                PodcastPreferences.getPlayerType(this).ordinal());
        broadcastManager.sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Receivers must list CATEGORY_DEFAULT in their filters, because an intent filter matches
        // only when it holds every category the intent has.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
