/*
 * Runs a playlist screen: it shows the tracks in a RecyclerView and drives a bound AudioService
 * through start-service intents, then mirrors the service's local broadcasts back into the seek
 * bar, clock, title and play/pause buttons. Playlists that Playlist.isExpandable reports as
 * expandable are loaded, expanded and saved by a separate manager service, which hands the result
 * over through static setters and getters and announces it by broadcast; other playlists are built
 * from resource arrays right away. A bound AudioCacheService handles downloads, and a background
 * CacheSyncTask checks its records against files on disk and against the player. Services are
 * bound and receivers registered in onStart, and all are released again in onStop. Shuffle and
 * repeat modes persist in a named preferences file, and ringtone, notification and alarm requests
 * pass through write-settings and storage permission steps before SetRingtoneService is started.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio499135 extends AndromoActivity
        implements AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener,
        View.OnClickListener {

    /**
     * File name the cache service switches to as soon as it connects, before customCacheFilename
     * is merged into it.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    // This screen's playlist, files, title and row layout. Audio499136 sets its own in its
    // constructor.
    protected String customCacheFilename = "Audio499135_cache.dat";

    /**
     * Used as the builder path both when onCreate builds the playlist from resources and when
     * expandPlaylist seeds the manager, so both builds carry the same path.
     */
    protected String playlistId = "Audio499135/playlist_936128_702461_499135";
    /**
     * The four array ids are always passed together: to Playlist.isExpandable and addTracks in
     * onCreate, and as extras of the manager's expand request.
     */
    protected int playlistTypesResId = R.array.Audio499135_track_types;
    protected int playlistFilesResId = R.array.Audio499135_track_files;
    protected int playlistTitlesResId = R.array.Audio499135_track_titles;
    protected int playlistDescriptionsResId = R.array.Audio499135_track_descriptions;
    /**
     * Name of the file the manager loads, saves and expands into; it is also wrapped in the load
     * intent handed to the cache service for play-after-download.
     */
    protected String playlistFilename = "Audio499135_playlist.json";
    /**
     * Used for the toolbar title in onCreate and as the title reported by
     * getActivityTitleForAnalytics.
     */
    protected int activityTitleId = R.string.Audio499135_activity_title;
    /**
     * Row layout handed to AudioListAdapter when refreshAdapter creates the adapter.
     */
    protected int rowLayoutId = R.layout.audio_list_row_audio499135;

    /**
     * Both actions are in the filter that onStart registers for SetRingtoneReceiver.
     */
    private static final String BROADCAST_SET_RINGTONE = "com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_SET_RINGTONE_ERROR = "com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.SetRingtoneService.ERROR";

    /**
     * Request code for the system write-settings screen; onActivityResult matches it, and it stays
     * apart from the permission request codes 1 to 3 used for the sound types.
     */
    private static final int REQUEST_CHANGE_WRITE_SETTINGS = 50;

    private static boolean enabled = true;

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable delegates to
     * it.
     */
    private static AndromoActivity.ParentHelper sharedHelper = new AndromoActivity.ParentHelper();

    /**
     * Set by onToolbarSwatchReady from the toolbar swatch and painted onto the music controls bar.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitleText. It is saved and restored with the instance state, and
     * comparing it with the no_track string decides whether later updates may overwrite or blank
     * the title.
     */
    private String statusText;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Receives the audio service's local broadcasts. Every action is ignored while the service
     * plays some other playlist, so two screens never fight over the same controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.broadcast.STATE_CHANGED".equals(action)) {
                    String stateValue = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.STATE");
                    // The extra must hold the name of a State constant; Enum.valueOf throws on a
                    // null or unknown name.
                    AudioService.State state = AudioService.State.valueOf(stateValue);
                    switch (state) {
                        // Playing refreshes every view from the service and stops any blinking of
                        // the clock.
                        case Playing:
                            updatePlayerViews();
                            updatePlayPauseButtons(true);
                            showControlsProgress();
                            break;
                        // Preparing resets the seek bar and clock to zero before the new track's
                        // positions arrive, and shows the pause button already.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            showControlsProgress();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Paused starts the blinker, which flashes the current-time view until
                        // showControlsProgress stops it on the next play or stop.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (currentTimeBlinker != null) {
                                currentTimeBlinker.start();
                            }
                            break;
                        case Stopped:
                            // onStop nulls seekBar, so a broadcast arriving after a restart looks
                            // the view up again.
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            showControlsProgress();
                            // After a stop the title is blanked unless it already shows the
                            // no-track text, which stays so the user still sees why nothing plays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                    }

                    // Rows show per-track play state, so any state change redraws the whole list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is in the same units as getDuration, which
                        // updatePlayerViews uses as the seek bar's maximum; the default 0 is used
                        // when the extra is missing.
                        int seekPosition = intent.getIntExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.NOW_PLAYING_TEXT");
                    // An empty title becomes the no-track text. A real title that arrives while
                    // the service is stopped is blanked unless the no-track text is showing,
                    // keeping the Stopped case's rule.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.State.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                    setTrackTitleText(trackTitle);
                } else if ("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.broadcast.TRACK_CHANGED".equals(action)) {
                    // NOP
                } else if ("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.broadcast.ERROR".equals(action)) {
                    // A null message leaves the current title as it was.
                    String message = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitleText(message);
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if (BROADCAST_SET_RINGTONE.equals(broadcastAction)) {
            } else if (BROADCAST_SET_RINGTONE_ERROR.equals(broadcastAction)) {
            }
        }

    }

    /**
     * Receives the playlist manager's result broadcasts. Each action name is the manager prefix
     * plus a suffix, so a subclass that returns another prefix from getManagerActionPrefix only
     * hears its own manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Decided before the playlist field is replaced: true when the service has no playlist
            // or is playing the playlist this screen held so far; only then is the service pointed
            // at the new one and rewound.
            boolean updateService = false;
            if ((getManagerActionPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
                if (audioService != null) {
                    updateService |= audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                // Modes come from preferences and are copied onto the loaded playlist, so the
                // user's choice wins over whatever the saved file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = getManagerPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    // The sync runs before the adapter refresh so the service keeps its current
                    // track in the new list before rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // A loaded playlist is written back at once; the expanded branch below skips
                    // this because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();
                    if (updateService) {
                        // audioService is non-null here, since updateService can only become true
                        // inside the null check above.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerViews();
                    // A playlist paused before the reload resumes its blinking clock, because
                    // updatePlayerViews does not start the blinker itself.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (currentTimeBlinker != null) {
                                currentTimeBlinker.start();
                            }
                        }
                    }
                }
            } else if ((getManagerActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // With nothing loaded, the playlist is rebuilt from its resource arrays through
                // the manager.
                expandPlaylist();
            } else if ((getManagerActionPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                if (audioService != null) {
                    updateService |= audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = getManagerPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh spinner stops whether or not the manager returned a playlist.
                hideRefreshIcon();
            } else if ((getManagerActionPrefix() + "broadcast.PLAYLIST_SAVED").equals(action)) {
                // NOP
            } else if ((getManagerActionPrefix() + "broadcast.ERROR").equals(action)) {
                // The status extra names a PlaylistStatus constant; only a failed expand hides the
                // spinner, and loading or saving errors change nothing on screen.
                String statusString = intent.getStringExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each receiver is registered in onStart and unregistered and nulled in onStop, so a null
     * field means not registered.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Named preferences file that holds the shuffle and repeat modes as enum constant names under
     * the two keys below.
     */
    private static final String PLAYER_PREF_FILENAME = "com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioActivity";
    private static final String PLAYLIST_MODE_PREF_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF_KEY = "REPEAT_MODE";

    /**
     * Checks the cache service's records for every track against the files on disk and against
     * what the player is doing, off the UI thread. It returns true when any record changed so
     * onPostExecute redraws the list. The activity field must be set before execute, as
     * cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio499135 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean refreshList = false;
            // Nothing is checked until both the playlist and the cache service exist; the result
            // then stays false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheEnvironment.isStorageAvailable();
                boolean downloadAllowed = CacheEnvironment.isDownloadAllowed();

                if (activity.audioService != null) {
                    // With an audio service the loop also corrects play statuses; the else branch
                    // below only fixes persistence.
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays another playlist, AudioItem.empty() is what each
                    // track is compared against.
                    AudioItem currentItem = isPlayingPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop stops early once onStop cancels the task.
                    for (int i = 0;
                         i < count && !isCancelled();
                         ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.isDownloaded(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                // A persistent record whose file is gone, or whose storage is
                                // unavailable, loses its persistent flag.
                                if (cacheItem.persistent) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.filename))) {
                                        activity.audioCacheService.setPersistent(key, false);
                                        refreshList = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filename)) {
                                        activity.audioCacheService.setPersistent(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.Status.NONE);
                                    }
                                    refreshList = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // Tracks still queued are queued again when downloads are allowed,
                                // but only cacheable tracks that are not live streams.
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    if (!isPlayingPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(key, CacheItem.Status.STOPPED);
                                        refreshList = true;
                                    }
                                }
                            }

                            // The service's current track gets its status from the player,
                            // whatever its download record says: PLAYING, STREAMING or PAUSED. A
                            // stopped or preparing player leaves the record unchanged.
                            if (isPlayingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(key, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.Status.PLAYING);
                                    }
                                    refreshList = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(key, CacheItem.Status.PAUSED);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the persistence checks run, since no track can
                    // be known to be playing.
                    int count = activity.playlist.size();
                    for (int i = 0;
                         i < count && !isCancelled();
                         ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.isDownloaded(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.persistent) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.filename))) {
                                        activity.audioCacheService.setPersistent(key, false);
                                        refreshList = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filename)) {
                                        activity.audioCacheService.setPersistent(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.Status.NONE);
                                    }
                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
            }
            return refreshList;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only when the task was not cancelled, something changed and the
            // views still exist.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * Created when the cache service connects, and cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog; its scroll offset is saved in onSaveInstanceState and restored
     * in onPrepareDialog.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Text shown by the track info dialog, saved and restored with the instance state so the
     * dialog can be rebuilt after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Dialog ids for showDialog: the progress dialog is shown while information is fetched and is
     * then removed in favour of the info dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The track whose information is being fetched; non-null means a fetch is running. It is saved
     * as a parcelable, so after recreation onPrepareDialog starts the fetch again.
     */
    AudioItem pendingItem;

    /**
     * The running info fetch, cancelled when its progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Uri of the last stream whose status page failed to load; hasNewHtml skips a fetch for that
     * same uri.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable; when true the playlist goes through the manager service and
     * gets a refresh action.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshAdapter and onServiceConnected play track 0 if no explicit autoPlayTrack
     * is set; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainedForConfigChange;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the menu is created, or when the refresh item was removed; showRefreshIcon then
     * records the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner was asked for before the menu existed; onCreateOptionsMenu then starts
     * it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; its buttons and cancel clear it.
     */
    boolean showingTrackInfo;

    /**
     * This screen's playlist. It is null until built or loaded, and may be swapped for the
     * service's own instance on connect or for the manager's result after a load or expand.
     */
    private Playlist playlist;
    private AudioCacheManager cacheManager;

    /**
     * View fields are looked up lazily; onStop nulls seekBar and trackTitleView so the next use
     * finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means the label id has not been looked up yet; onCreate fills it through AppLabel.
     */
    int appLabelResId = -1;

    /**
     * Together these hold a sound request waiting for permissions: request code 1, 2 or 3 and the
     * track index; -1 in both means none.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from the podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused, so a new message replaces the text of one still on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Default colours until applyThemeColors runs: highlight for buttons and time text, tint for
     * the mode indicators.
     */
    private int highlightColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * serviceBound is set once the connection arrives, bindRequested as soon as bindService is
     * called; onStop clears both so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Holds bindService's return value rather than the connection state.
     */
    private boolean cacheServiceBound;
    /**
     * Phase of the blinking clock, flipped by the blinker's runnable.
     */
    private boolean progressBlinkOn = false;
    /**
     * Created with the activity, so it posts to the main thread; task callbacks use it to reach
     * the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Both services are taken from their binders on connection and are null until then.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    // This screen's playlist manager. Audio499136 overrides these with its own manager's calls.
    protected Class<?> getManagerClass() {
        return Audio499135_PlaylistManager.class;
    }

    /**
     * Prefix of every manager action and broadcast name this screen sends and listens for.
     */
    protected String getManagerActionPrefix() {
        return Audio499135_PlaylistManager.getActionPrefix();
    }

    protected Playlist getManagerPlaylist() {
        return Audio499135_PlaylistManager.getCurrentPlaylist();
    }

    protected void setManagerPlaylist(Playlist playlist) {
        Audio499135_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Asks the manager whether a load is already running; onCreate and onStop skip their own
     * requests while it is.
     */
    protected boolean isManagerLoading() {
        return Audio499135_PlaylistManager.isLoading(this);
    }

    protected PlaylistStatus readManagerStatus() {
        return Audio499135_PlaylistManager.readStatus(this);
    }

    protected Intent createManagerLoadIntent(String filename) {
        return Audio499135_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static helper shared by every instance of this activity.
        return sharedHelper.isParentReachable(this, "material");
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up views and receivers' broadcast manager, restores saved state, then either builds
        // the playlist or asks the manager for it; services are bound later in onStart.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(activityTitleId);

        // The controls are inflated from a stub; with NO_ID as inflated id the inflated view keeps
        // the id from its own layout.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached, so they are only looked up when null; each listener
        // is this activity's onClick.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Many later methods use recyclerView without a null check, so the layout must contain
        // this view.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1) {
            appLabelResId = AppLabel.getResourceId(this);
        }

        boolean gettingTrackInfo = false;

        // Restores the dialog, title and refresh-spinner state saved by onSaveInstanceState; a
        // non-null pendingItem means an info fetch was running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay request; refreshAdapter or onServiceConnected, whichever finds
            // both a playlist and a service first, plays the track and clears this.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // When the manager is already loading, its broadcast will deliver the playlist, so only
        // the flags and spinner are set; otherwise this screen starts the load or builds the
        // playlist itself.
        if (!isManagerLoading()) {
            playlistExpandable = Playlist.isExpandable(this, playlistTypesResId, playlistFilesResId);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A day is the age passed to the manager for a normal start.
                long maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
                // A load started while track info is shown or fetched passes an age of 0 instead
                // of a day.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMilliseconds = 0L;
                }
                startPlaylistLoad(maxAgeMilliseconds);
            } else {
                // A playlist that cannot be expanded is built at once from the resource arrays,
                // with the stored modes and this class's name as owner, so a subclass records
                // itself.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = playlistId;
                Playlist.Builder trackBuilder = builder.addTracks(this, playlistFilesResId, playlistTitlesResId,
                        playlistDescriptionsResId, playlistTypesResId);
                trackBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
                trackBuilder.playlistMode = getPlaylistMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the flags are recomputed; after recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, playlistTypesResId, playlistFilesResId);
                needRefreshAction = playlistExpandable;
            }
            // Keeps the spinner visible while the manager is still expanding.
            if (readManagerStatus() == PlaylistStatus.EXPANDING) {
                showRefreshIcon();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        ContentAds.load(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastDisplayRotation = display.getRotation() ;
        }

        // -1 lets applyThemeColors derive the highlight from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar when enabled and removed from the menu
        // otherwise.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; a spinner requested earlier
        // through startProgressWhenReady starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class overload that takes the inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Runs each time the menu opens, so the checked shuffle and repeat items always match the
        // stored modes; any mode other than SEQUENTIAL checks shuffle on.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                MenuItem playlistModeItem =
                        submenu.findItem(playlistMode == Playlist.PlaylistMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (playlistModeItem != null) {
                    playlistModeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // OFF is preselected so an unmatched mode still checks an item.
                int targetID = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        targetID = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        targetID = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        targetID = R.id.repeat_mode_single;
                        break;
                }
                MenuItem repeatModeItem = submenu.findItem(targetID);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        if (id == R.id.refresh) {
            // The list position is saved before the expand because refreshAdapter scrolls back to
            // the stored listIndex when the new playlist arrives.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            result = true;
        } else if (id == R.id.shuffle_mode_off) {
            // The shuffle items leave result false, so the selection also reaches the base class.
            setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            // Repeat choices are taken only when a playlist exists; otherwise they fall through to
            // the base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        } else if (id == R.id.stop) {
            // Stop goes through startService with the service's stop action; without a bound
            // service nothing is sent, but the item still counts as handled.
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            result = true;
        } else if (id == R.id.share) {
            // With a prepared service the text is the now-playing title plus the track's uri for
            // link items; without one it is built from the playlist's current item. For example a
            // title T on a link item with uri U gives listening_to formatted with T, then a space
            // and U.
            String shareText = "";
            if (audioService != null && audioService.isPrepared()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isLink()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
            }

            // With nothing else to say, the shared text names the app label instead.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppLabel.getText(this, appLabelResId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);

            startActivity(intent);

            result = true;
        }

        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start so a change made in preferences takes effect when the user comes
        // back.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first connection is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The flag is set by the request itself, so an onStop before the connection still unbinds.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, which onStop
        // guarantees after a stop.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_SET_RINGTONE);
            intentFilter.addAction(BROADCAST_SET_RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(getManagerActionPrefix() + "broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(getManagerActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(getManagerActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(getManagerActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(getManagerActionPrefix() + "broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The service may not be connected yet, in which case the controls show the no-track state
        // until onServiceConnected refreshes them.
        updatePlayerViews();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen an expandable playlist is fetched again: an EXPANDED status
        // triggers a new expand, a SAVED status a load with a one-day age.
        if (playlistExpandable) {
            ContentAds.refresh();
            PlaylistStatus status = readManagerStatus();
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on every stop unless the manager is busy loading, when a save
        // could race with the load.
        if (playlistExpandable && !isManagerLoading()) {
            savePlaylist();
        }

        // Cancelling stops the sync loop early and makes onPostExecute skip the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still connecting, or one whose service disconnected, is released too. Both flags
        // are reset so that the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so that after a restart both views are looked up again; seekBarRunnable stops
        // touching the seek bar while it is null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshIcon();
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled so its callback does not show a dialog on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The pending item goes in only when a fetch is running; onCreate reads a missing key as
        // null.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The keys here must match the ones onCreate reads, including LastBad7Html.
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is measured only while the dialog is visible; otherwise the key is
        // left out and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackTitle);
        state.putString("TrackInfoAlbum", trackAlbum);
        state.putString("TrackInfoArtist", trackArtist);
        state.putString("TrackInfoYear", trackYear);
        state.putString("TrackInfoShoutcast", trackShoutcast);
        state.putString("TrackInfoDescription", trackDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction",  needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no swatch colour, in which case only the theme colours are applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout bar = findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved on every pause so refreshAdapter can
        // restore the position later.
        savePlaybackState();
        retainedForConfigChange = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the ringtone, notification and alarm requests that
        // requestStoragePermission sends; a grant continues with the remembered track index.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared whatever the outcome, so a later result cannot reuse a
        // stale index.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Back from the system write-settings screen: if the right was granted the request
        // continues with the storage permission, otherwise it is dropped.
        if (requestCode == REQUEST_CHANGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onClick(View view) {
        // A null view is treated like a view without id, and nothing happens.
        int viewId = view != null
                ? view.getId()
                : View.NO_ID;
        if (viewId != View.NO_ID) {
            if (viewId == R.id.play) {
                // Play hands this screen's playlist to the service and starts it at the playlist's
                // current index, or at 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this playlist, prev and next go to the service; otherwise
                // they only move the selection in the local playlist and redraw the list.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.MoveReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms the new
                // mode in a toast.
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                switch (oldRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group carries the action;
        // onCreateTrackContextMenu adds groups 1 to 4 and 6 with the index as id.
        int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            // Group 6 is the track info entry, handled in the else branch below.
            if (group != 6) {
                switch (group) {
                    case 1:
                        // Each sound type first needs the write-settings right, then the storage
                        // permission, before setAsSound runs; a disabled type still consumes the
                        // selection.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(1, index);
                            } else {
                                requestSettingsPermission(1, index);
                            }
                        }
                        return true;
                    case 2:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, index);
                            } else {
                                requestSettingsPermission(2, index);
                            }
                        }
                        return true;
                    case 3:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, index);
                            } else {
                                requestSettingsPermission(3, index);
                            }
                        }
                        return true;
                    case 4:
                        if (shareEnabled) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    String shareText = buildNowPlayingText(audioItem);

                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to, AppLabel.getText(this, appLabelResId));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }

                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        return true;
                    // Group 11 downloads a track and plays it when the download finishes, for
                    // cacheable tracks that are not live streams only.
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from RequestCodes,
                                // so the play and load intents do not replace one another.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.PLAYLIST_MANAGER_PREFIX",
                                        getManagerActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.TITLE", title);
                                }
                                // The load intent travels along so the play request can reload
                                // this playlist from its file.
                                Intent loadIntent = createManagerLoadIntent(playlistFilename);
                                playIntent.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoplayIntent != null) {
                                    // With the cache service bound the download is started
                                    // directly; otherwise a DOWNLOAD intent carries the uri and
                                    // autoplay intent to the service.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.AUTOPLAY_INTENT",
                                                autoplayIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                // Reached only when PendingIntent.getService returned null.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        return true;
                    // Group 12 only queues the download, without autoplay, through the bound
                    // service or a DOWNLOAD intent.
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.uri);
                                    return true;
                                }
                                Intent downloadIntent = new Intent("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        return true;
                    // Group 13 needs the bound cache service; without it the cancel is silently
                    // dropped.
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        return true;
                    case 14:
                    case 15:
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    // Pause, stop and rewind act on the player only when the index is the
                    // service's current track on this same playlist.
                    case 16:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        return true;
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        return true;
                    // Group 18 rewinds: the current track is seeked to 0 and its stored position
                    // reset; any other track only has its stored position reset in the cache
                    // service.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.startPosition = 0;
                                audioService.setResumePlayback(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setPlaybackPosition(playlist.getTrackUri(index), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getTrackUri(index), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        return true;
                    // Group 19 deletes the cached file through the bound service or a DELETE
                    // intent.
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCached(audioItem.uri);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        return true;
                    default:
                        return super.onContextItemSelected(item);
                }

            } else {
                // Track info: the item is remembered and the progress dialog shown;
                // onPrepareDialog then starts the fetch.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(activityTitleId);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        ContentAds.load(this, contentAdLayout);
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Menu entries are added only for a valid index; each uses the index as item id so
        // onContextItemSelected can read it back.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices that report a phone type.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs are created once by showDialog and refilled in onPrepareDialog; removeDialog
        // discards them so the next show creates them again.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }})
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch and discards the dialog; when no task
                // is running the cancel does nothing more.
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog; the info dialog is filled from the track fields, and each
        // optional field hides its heading, line and text together when empty.
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView text = trackInfoView.findViewById(R.id.artist_text);
                        if (trackArtist != null && trackArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        text = trackInfoView.findViewById(R.id.album_text);
                        if (trackAlbum != null && trackAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        text = trackInfoView.findViewById(R.id.year_text);
                        if (trackYear != null && trackYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        text = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackShoutcast != null && trackShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        text = trackInfoView.findViewById(R.id.description_text);
                        if (trackDescription != null && trackDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackDescription);
                                text.setVisibility(View.VISIBLE);

                                // The saved scroll offset is applied in a posted runnable, after
                                // the dialog has been laid out and the text measured.
                                final ScrollView scrollview = trackInfoView.findViewById(R.id.scrollview);
                                if (scrollview != null) {
                                    scrollview.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollview.scrollTo(0, trackInfoScrollY);
                                        }
                                    });

                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Starts the fetch for the pending item: a live stream reads its status page, an
                // asset has its tags read from the packaged file, and anything else is read from
                // its uri.
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        // A stream whose status page failed last time is not fetched again; its
                        // info is shown empty right away.
                        if (!hasNewHtml(pendingItem.uri)) {
                            showTrackInfo(pendingItem, LoadedItem.empty());
                        } else {
                            final AudioItem workItem = pendingItem;
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(
                                    new ShoutcastInfoTask.Listener() {
                                        @Override
                                        public void onShoutcastInfoLoaded(LoadedItem info) {
                                            showTrackInfo(workItem, info);
                                        }

                                        @Override
                                        public void onShoutcastInfoFailed() {
                                            // Remembers the stream whose status page could not be read.
                                            lastBadHtml = workItem.uri;
                                            showTrackInfo(workItem, LoadedItem.empty());
                                        }
                                    }
                            );
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(workItem.uri);
                        }
                    } else {
                        final AudioItem workItem = pendingItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(final String title, final String album,
                                                          final String artist, final String year) {
                                // The callback clears the task and item first, then posts the
                                // dialog work to the main thread through the handler.
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            // An empty tag title falls back to the playlist's own
                                            // title; the description always comes from the
                                            // playlist.
                                            trackTitle = title != null && title.length() > 0 ? title : workItem.title;
                                            trackAlbum = album;
                                            trackArtist = artist;
                                            trackYear = year;
                                            trackShoutcast = "";
                                            trackDescription = workItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onTrackInfoFailed() {
                                showTrackInfo(workItem, LoadedItem.empty());
                            }
                        };

                        if (workItem.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String audioFilename = workItem.uri;
                                String playlistFolder = playlist.folder;
                                // The asset path joins the playlist folder and the file name;
                                // folder music and file a.mp3 give music/a.mp3, and an empty
                                // folder leaves a.mp3.
                                String filepath =
                                        playlistFolder != null && !"".equals(playlistFolder) ?
                                                playlistFolder + "/" + audioFilename : audioFilename;
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(filepath);

                                task.execute(fileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(workItem, LoadedItem.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlTrackInfoTask downloadTask = new UrlTrackInfoTask(listener);
                            trackInfoTask = downloadTask;
                            downloadTask.execute(workItem.uri);
                        }
                    }
                } else {
                    // With no pending item, as after recreation once the fetch ended, the spinner
                    // is removed again on the next message-loop pass.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    private static String getEventName() {
        // Always returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    private boolean canWriteSettings() {
        // Before Android 6 the right to write system settings is granted at install, so the check
        // only runs from M on.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Remembers the request, explains it in a confirm dialog, and on OK opens the system screen;
     * onActivityResult then carries on with the storage permission. Cancel or dismiss drop the
     * request.
     */
    private void requestSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt"));
                                startActivityForResult(settingsIntent, REQUEST_CHANGE_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Runs setAsSound at once when the storage permission is held. Otherwise it asks the system,
     * first showing an explanation when Android says one is due; onRequestPermissionsResult then
     * finishes with the remembered request code and index.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        boolean showRationale = false;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, storagePermission) !=
                PackageManager.PERMISSION_GRANTED) {
            showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermission);
            if (showRationale) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio499135.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                    }
                                    break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone, notification and alarm, as in
            // onRequestPermissionsResult.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds the listening_to text for a track: the title, then album, artist and year in brackets
     * as far as present, then the uri for link items. For example title T, album A and year Y give
     * T (A, Y); a track without title uses its uri alone.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackTitle = "";

        if (audioItem != null) {
            String titleField = audioItem.title;
            if (titleField != null && titleField.length() > 0) {
                trackTitle = titleField;

                String albumTitle = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += albumTitle;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }

                if (audioItem.isLink()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.uri;
                }
            } else {
                String link = audioItem.uri;
                if (link != null && link.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Sets the repeat icon and colour: ONE_TRACK has its own icon, and both repeating modes use
     * the highlight colour while OFF uses the muted tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = tintColor;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = highlightColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = highlightColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the indicator and the preferences;
     * commit writes synchronously, so the next getRepeatMode read already sees it. An empty
     * message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's copy, the indicator and the
     * preferences. The service copy is shuffled only if its order differs from the local list, so
     * a shared instance that was just shuffled is not shuffled twice.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String message) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null
                ? audioService.getPlaylist()
                : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF_KEY, playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Rebuilds the controls from the service when it plays this playlist, and resets them to the
     * no-track state otherwise.
     */
    private void updatePlayerViews() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int totalTimeMS = audioService.getDuration();
                    seekBar.setMax(totalTimeMS);
                    // The title is taken from the service only when no view is cached yet or the
                    // title shows nothing useful, so a status or error message already on screen
                    // is kept.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    } else if (statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position or duration; 0:00 is shown
                    // instead.
                    String progressText = progress != -1
                            ? TimeFormatter.format(progress) : "0:00";
                    if (seekBar != null) {
                        seekBar.setProgress(progress != -1 ? progress : 0);
                    }
                    setCurrentTimeText(progressText);

                    totalTimeMS = audioService.getDuration();
                    progressText = totalTimeMS != -1
                            ? TimeFormatter.format(totalTimeMS) : "0:00";
                    setTotalTimeText(progressText);

                    if (audioService.isPlaying()) {
                        // While playing, seekBarRunnable updates the bar once a second and reposts
                        // itself.
                        seekBar.postDelayed(seekBarRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set each time; only user drags seek, and only when the service
                // plays this playlist.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // When another playlist or no service is active, the bar is disabled, the clocks
                // reset, the title shows no-track and the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                showControlsProgress();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is shown only while the service plays this playlist, whatever the
        // caller passed.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void setTrackTitleText(String text) {
        // The text is remembered even while the view is missing, so it can be saved and shown
        // later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE request,
     * because the manager saves the playlist it holds.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent(getManagerActionPrefix() + "action.SAVE", null,
                        this, getManagerClass());
        intent.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.PlaylistManager.extra.FILENAME",
                playlistFilename);
        setManagerPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a new playlist built from this screen's path and modes, then sends
     * the resource ids in an EXPAND request that also saves the result. The spinner runs until the
     * manager broadcasts the outcome.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(getManagerActionPrefix() + "action.EXPAND",
                null, getApplicationContext(), getManagerClass());
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = playlistId;
        builder.buildMode = Playlist.BuildMode.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        setManagerPlaylist(builder.build());
        intent.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.PlaylistManager.extra.FILES_RES_ID",
                playlistFilesResId);
        intent.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.PlaylistManager.extra.TITLES_RES_ID",
                playlistTitlesResId);
        intent.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                playlistDescriptionsResId);
        intent.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                playlistTypesResId);
        intent.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.PlaylistManager.extra.FILENAME",
                playlistFilename);
        intent.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshIcon();
    }

    /**
     * Creates the adapter or gives the existing one the current playlist, scrolls back to the
     * saved list position, then handles any pending autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, rowLayoutId));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
        if (state != null) {
            int listIndex = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay waits until both the playlist and the service exist; onServiceConnected handles
        // the other order.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
            // Autoplay starts only when the service is stopped, or paused on another playlist; a
            // service playing something else keeps playing, and the request is dropped.
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
                playTrack(0);
            }
        } else {
            // Reached only when autoPlayPending is already false, so nothing else needs clearing.
            return;
        }
        autoPlayPending = false;
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The current index is set even when no track is found below, so the selection still
            // moves.
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null
                ? adapter.getItem(trackIndex)
                : null;
        // Without an adapter, or for an index with no item, nothing is sent to the service.
        if (audioItem == null) {
            return;
        }

        // The service gets this playlist, starts from position 0 without resuming, and plays the
        // chosen index.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Cleared so the next title update finds the view again.
            trackTitleView = null;
            // Without a connection the play intent is also used to bind, and onServiceConnected
            // refreshes the views; with one, the views are refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerViews();
            }
        }
    }

    // Hands the reloaded playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds the very instance this screen used, only the player state is
        // copied. A different playlist makes the method return without touching the service.
        // Otherwise the service's track is located in the new list: its index is reused when it
        // still holds that track, else the track is searched by item and then by uri. For example
        // a service at index 3 holding its current item gives 3; index -1 leads to a search, and a
        // track not found leaves the new list's index as it was.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's player state before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private boolean cachedFileExists(String filename) {
        // A file counts only with the cache service bound and a non-empty name, and is looked for
        // in AudioCacheMap's folder.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(AudioCacheMap.getFolder(), filename).exists();
    }

    /**
     * On connection this screen and the service settle on one playlist, then any pending autoplay
     * runs.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            updatePlayerViews();
            if (audioService != null && isPlayingThisPlaylist()) {
                // A paused player resumes its blinking clock when the screen reconnects.
                if (audioService.getState() == AudioService.State.Paused) {
                    if (currentTimeBlinker != null) {
                        currentTimeBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // If the service holds this same playlist, its instance replaces the local one
                    // so index and order are shared with the service.
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                // Autoplay requested by intent runs here if refreshAdapter could not play it
                // before the service existed.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    /**
     * On connection the cache records are opened and the sync task starts; a disconnect clears the
     * bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheServiceBound = true;
            // The shared cache file is selected before this screen's own file is merged into it.
            audioCacheService.switchFile(CACHE_FILENAME);
            audioCacheService.loadAndMerge(customCacheFilename);
            // The cache records are checked against the files once the service is there.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio499135.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheManager = null;
        }
    };

    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences(PLAYER_PREF_FILENAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored constant name wins, and with no stored value the default is OFF; the playlist and
     * service values are read only when getPlayerPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE_PREF_KEY, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode, with SEQUENTIAL as default.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(
                    prefs.getString(PLAYLIST_MODE_PREF_KEY, Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private void showControlsProgress() {
        // Stops the blinking and leaves the current time visible; nothing happens while the view
        // is not looked up yet.
        if (currentTimeBlinker != null && currentTimeView != null) {
            currentTimeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * SEQUENTIAL gets the shuffle icon in the muted tint; SHUFFLE keeps the current icon and takes
     * the highlight colour.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = highlightColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Each run flips the current-time view between visible and invisible; the Blinker repeats it
     * until stopped.
     */
    private Blinker currentTimeBlinker = new Blinker(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(progressBlinkOn ? View.VISIBLE : View.INVISIBLE);
                        progressBlinkOn = !progressBlinkOn;
                    }
                }
            }
    );

    /**
     * Refreshes the bar and clock from the service and reposts itself a second later while
     * playback continues; a position of -1 shows 0:00.
     */
    private Runnable seekBarRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Saves the first fully visible row, or 0 when none is, in this activity's own preferences,
     * with the playlist's player state and current index when a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load playlistFilename, passing the maximum age of a saved copy.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent(getManagerActionPrefix() + "action.LOAD", null,
                this, getManagerClass());
        intent.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.PlaylistManager.extra.FILENAME",
                playlistFilename);
        // onCreate passes 0 when track info is being shown or fetched. Otherwise it and onRestart
        // pass a day.
        intent.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Label for a RingtoneManager type; any other type throws IllegalArgumentException.
     */
    private String getTypeName(int soundType) {
        int labelID;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(labelID);
    }

    /**
     * Checks external storage, the index and the track type, then starts SetRingtoneService with
     * the item, playlist folder and sound type. Live streams cannot be set, and ringtones cannot
     * be set on devices without a phone type.
     */
    private void setAsSound(int itemIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasNewHtml(String url) {
        // A null uri counts as nothing new, so no fetch starts.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state, then on the main thread removes the spinner and shows the info
     * dialog. With loaded stream information the title gains its stream title and the status lines
     * are filled; otherwise only the playlist title and description show.
     */
    void showTrackInfo(final AudioItem item, final LoadedItem loadedItem) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            String trackInfoShoutcast = "";
                            if (loadedItem != null && loadedItem != LoadedItem.empty()) {
                                String lineSeparator = System.getProperty("line.separator");
                                // For example title T with stream title S gives T, two line
                                // separators, then S; an empty stream title leaves T alone.
                                trackTitle = loadedItem.getTitle().length() > 0
                                        ? item.title + lineSeparator + lineSeparator + loadedItem.getTitle()
                                        : item.title;
                                trackInfoShoutcast =
                                        getString(loadedItem.status != 0
                                                ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline)
                                                + lineSeparator
                                                + getString(R.string.metadata_current_listeners,
                                                loadedItem.currentListeners, loadedItem.listenerLimit) + lineSeparator
                                                + getString(R.string.metadata_peak_listeners, loadedItem.peakListeners) + lineSeparator
                                                + getString(R.string.metadata_max_listeners, loadedItem.maxListeners) + lineSeparator
                                                + getString(R.string.metadata_bitrate, loadedItem.bitrate);
                            } else {
                                trackTitle = item.title;
                            }
                            trackShoutcast = trackInfoShoutcast;
                            trackArtist = "";
                            trackAlbum = "";
                            trackYear = "";
                            trackDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    });
        }
    }

    private void showRefreshIcon() {
        // Without the menu item the request is kept in startProgressWhenReady, and
        // onCreateOptionsMenu starts the spinner once the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clears any deferred request so a menu created later starts no spinner.
        startProgressWhenReady = false;
    }

    private void applyThemeColors(int themeColor) {
        // With -1 the highlight is the contrast colour of the toolbar theme's background; with no
        // toolbar theme the previous highlight stays.
        if (themeColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                themeColor = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, toolbarThemeId));
                highlightColor = themeColor;
            }
        } else {
            highlightColor = themeColor;
        }

        // The tint is a muted form of the highlight on the toolbar background, or the highlight
        // itself with no toolbar theme.
        tintColor = highlightColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            int toolbarBackground = ThemeUtils.getBackgroundColor(this, toolbarThemeId);
            tintColor = ThemeUtils.getMutedColor(toolbarBackground, highlightColor);
        }

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(highlightColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(highlightColor);
        }

        ImageView previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(highlightColor);
        }
    }

    private int lastDisplayRotation = -1;
    private int autoPlayTrack = -1;

    /**
     * True only with a connected service whose playlist is the same playlist as this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; a dismiss
        // goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as phone-capable; only PHONE_TYPE_NONE counts as not.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showToast(String toastText) {
        // Empty or null text shows nothing; otherwise the one cached toast is retexted and shown
        // again.
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }
}
