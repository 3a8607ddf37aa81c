/*
 * Robolectric tests of playback from the Audio499135 screen. They tap rows, buttons and menu
 * items, then check AudioService's state and now-playing text against the screen's labels, seek
 * bar and stored preferences. Every track the player opens gets media info from a provider that
 * reads duration and failAt at that moment, so a test sets these before playing. The helpers pump
 * the SystemHost, advance the main looper and pump again, so service work due by then has run
 * before the checks.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.AudioService.State.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private SystemHost host;
    private Audio499135 activity;
    private AudioService service;
    /**
     * Length in ms of each track opened from now on; also the idle time that lets a track run out.
     */
    private int duration = 3000;
    /**
     * -1 plays cleanly. A positive value raises an error that many ms in. 0 gives the player no
     * media info, so it cannot open the track.
     */
    private int failAt = -1;

    @Before
    public void setUp() throws Exception {
        // Asset tracks are file-descriptor sources: each gets the made-up media of the moment.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // The 100 ms preparation delay ends within the 200 ms that the action helpers
                // idle.
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(duration, 100);
                if (failAt > 0) {
                    // Error code 1 is MediaPlayer.MEDIA_ERROR_UNKNOWN, with extra 0.
                    info.scheduleErrorAtOffset(failAt, 1, 0);
                }
                return failAt == 0 ? null : info;
            }
        });
        host = new SystemHost();
        activity = Robolectric.buildActivity(Audio499135.class).setup().get();
        host.pump();
        service = host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void idle(long ms) throws Exception {
        host.pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.pump();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        idle(200);
    }

    private void tapRow(Audio499135 screen, int row) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        // The scroll takes effect on the next layout, and only then does the row have a view
        // holder to click.
        idle(0);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        idle(200);
    }

    private void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        idle(200);
    }

    private void context(int group, int row) throws Exception {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        idle(200);
    }

    private void assertPlaying(String title) {
        assertEquals(Playing, service.getState());
        assertEquals(title, service.getNowPlayingText());
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.GONE, shown(R.id.play));
        assertEquals(View.VISIBLE, shown(R.id.pause));
    }

    private boolean on(String screen) {
        // Playlist ids start with the owning screen's name and a slash.
        return service.getPlaylist().id.startsWith(screen + "/");
    }

    private void playOnOtherScreen() throws Exception {
        // A second screen's first row becomes the service's playlist, so this screen's list is no
        // longer the one playing.
        tapRow(Robolectric.buildActivity(Audio499136.class).setup().get(), 0);
        assertTrue(on("Audio499136"));
    }

    @Test
    public void tapRowPlaysAndControlsShowIt() throws Exception {
        duration = 3725000;
        tapRow(activity, 1);
        assertPlaying("Tone Two");
        // 3725000 ms is 1 h 2 min 5 s.
        assertEquals("1:02:05", text(R.id.time_total));
        idle(2000);
        assertEquals("0:02", text(R.id.time_current));
        // Progress is in ms, so 2 seconds of play reach at least 2000.
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 2000);
    }

    @Test
    public void playerFailuresShowTheErrorMessage() throws Exception {
        failAt = 500;
        tapRow(activity, 1);
        // The error at 500 ms falls within this second.
        idle(1000);
        assertEquals(Stopped, service.getState());
        assertEquals("Unable to play Tone Two", text(R.id.track_title));
        // A track the player cannot open.
        failAt = 0;
        tapRow(activity, 2);
        assertEquals(Stopped, service.getState());
        assertEquals("Unable to play Tone Three", text(R.id.track_title));
    }

    @Test
    public void transportButtonsAndStopMenu() throws Exception {
        // With nothing chosen, play starts the first track.
        click(R.id.play);
        assertPlaying("Tone One");
        click(R.id.next);
        assertPlaying("Tone Two");
        click(R.id.prev);
        assertPlaying("Tone One");
        idle(1000);
        click(R.id.pause);
        assertEquals(Paused, service.getState());
        int paused = service.getCurrentPosition();
        idle(1000);
        // A paused player's position stands still while time passes.
        assertEquals(paused, service.getCurrentPosition());
        // Play resumes the paused track where it was.
        click(R.id.play);
        assertPlaying("Tone One");
        assertTrue(service.getCurrentPosition() >= paused);
        menu(R.id.stop);
        assertEquals(Stopped, service.getState());
        // Stop clears the title and rewinds the time label.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, shown(R.id.play));
    }

    @Test
    public void prevNextMoveOnlyTheCursorWhileAnotherPlaylistPlays() throws Exception {
        playOnOtherScreen();
        // These moves change only the screen's cursor; the service keeps the other list and its
        // track.
        click(R.id.next);
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertEquals("Tone One", service.getNowPlayingText());
        assertTrue(on("Audio499136"));
        // Play hands this list to the service at the cursor.
        click(R.id.play);
        assertPlaying("Tone Two");
        assertTrue(on("Audio499135"));
    }

    @Test
    public void dragSeekBarSeeksServiceAndLabelFollows() throws Exception {
        duration = 60000;
        tapRow(activity, 0);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Drags from near the left edge to three quarters of the width. On a 60000 ms track that
        // is about 45000, hence the check against 40000.
        float x = bar.getWidth() * 0.75f;
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the seek reach the service before the checks.
        idle(0);
        int progress = bar.getProgress();
        assertTrue(progress > 40000);
        assertEquals(progress, service.getCurrentPosition());
        assertEquals(TimeFormatter.format(progress), text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModes() throws Exception {
        // The mode settings live in this preferences file under REPEAT_MODE and PLAYLIST_MODE.
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + ".AudioActivity", 0);
        tapRow(activity, 2);
        // One click from off turns on single-track repeat.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        // A full track length later, Tone Three is still the track playing rather than the next
        // one.
        idle(duration);
        assertPlaying("Tone Three");
        // The last track wraps to the first only with ALL_TRACKS.
        tapRow(activity, 4);
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        Menu options = shadowOf(activity).getOptionsMenu();
        // The menu's check marks are set when it is prepared, so it is prepared again before one
        // is read.
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        idle(duration);
        assertPlaying("Tone One");
        // From ALL_TRACKS the indicator turns repeat off.
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        tapRow(activity, 4);
        idle(duration);
        // With repeat off, the end of the last track stops playback.
        assertEquals(Stopped, service.getState());
        // Shuffle puts the current track first; the shown order goes on from there.
        tapRow(activity, 2);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        AudioListAdapter rows = (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        assertEquals("Tone Three", rows.getItem(0).title);
        idle(duration);
        // The next track is the second shown row, at index 1 of the service's list.
        assertPlaying(rows.getItem(1).title);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void shareAndGotoCurrentTrack() throws Exception {
        tapRow(activity, 1);
        menu(R.id.share);
        // The share goes out as an activity start carrying the now-playing text.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone Two", share.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextGroupsActOnTheChosenRow() throws Exception {
        // Groups as used here: 14 plays the row, 15 plays it from the start, 16 pauses, 17 stops
        // and 18 resets the position.
        context(14, 1);
        assertPlaying("Tone Two");
        // Pause, stop and reset touch only the service's current track.
        context(16, 0);
        assertEquals(Playing, service.getState());
        idle(1000);
        context(16, 1);
        assertEquals(Paused, service.getState());
        // After a pause from the menu, play starts the track afresh.
        context(15, 1);
        assertPlaying("Tone Two");
        // Under 1000 ms, so it did not resume from the point reached after a second of play.
        assertTrue(service.getCurrentPosition() < 1000);
        idle(1500);
        context(18, 1);
        // Reset sends the playing track back near 0 and the label to 0:00.
        assertTrue(service.getCurrentPosition() < 300);
        assertEquals("0:00", text(R.id.time_current));
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setPlaybackPosition("tone_one.mp3", 1234);
        // On a row that is not playing, reset clears the position saved in the cache under that
        // track's key.
        context(18, 0);
        assertEquals(0, cache.getCacheItem("tone_one.mp3").playbackPosition);
        context(17, 0);
        assertEquals(Playing, service.getState());
        context(17, 1);
        assertEquals(Stopped, service.getState());
    }

    @Test
    public void autoplayIntentLoadsItsPlaylistFirst() throws Exception {
        playOnOtherScreen();
        // The PLAY intent names this screen's playlist, so its load intent brings that list in
        // before the track plays.
        host.deliver(autoplay(3));
        idle(200);
        assertPlaying("Tone Four");
        // Without a saved list the screen expands it, and the service takes the expanded list.
        playOnOtherScreen();
        // deleteFile returns true only if the saved list was there.
        assertTrue(activity.deleteFile("Audio499135_playlist.json"));
        host.deliver(autoplay(4));
        idle(200);
        assertPlaying("Tone Five");
        // Each manager hands the waiting request a list it expands without saving it.
        playOnOtherScreen();
        host.deliver(autoplay(2, "Audio499135/playlist_936128_702461_499135",
                Audio499135_PlaylistManager.createLoadIntent(activity, "none.json")));
        expand(Audio499135_PlaylistManager.class, Audio499135_PlaylistManager.getActionPrefix());
        assertPlaying("Tone Three");
        // A built playlist with path Audio499136/built becomes the other manager's shared list,
        // and the PLAY intent names that path.
        Playlist.Builder seed = new Playlist.Builder(activity);
        seed.path = "Audio499136/built";
        Audio499136_PlaylistManager.setSharedPlaylist(seed.build());
        host.deliver(autoplay(1, seed.path, Audio499136_PlaylistManager.createLoadIntent(activity, "none.json")));
        expand(Audio499136_PlaylistManager.class, Audio499136_PlaylistManager.getActionPrefix());
        assertEquals(Playing, service.getState());
        assertEquals("Tone Two", service.getNowPlayingText());
    }

    private void expand(Class<?> manager, String prefix) throws Exception {
        // The extras name the four resource arrays that the manager expands the tracks from.
        String extra = activity.getPackageName() + ".PlaylistManager.extra.";
        host.deliver(new Intent(prefix + "action.EXPAND", null, activity, manager)
                .putExtra(extra + "FILES_RES_ID", R.array.Audio499135_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio499135_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio499135_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio499135_track_types));
        idle(200);
    }

    private Intent autoplay(int index) {
        // The default request loads this screen's saved playlist file.
        return autoplay(index, "Audio499135/playlist_936128_702461_499135",
                Audio499135_PlaylistManager.createLoadIntent(activity, "Audio499135_playlist.json"));
    }

    // The PLAY intent that context group 11 gives the cache service to send after a download.
    private Intent autoplay(int index, String playlistId, Intent load) {
        String extra = activity.getPackageName() + ".extra.";
        Intent play = new Intent(service.getPlayAction(), null, activity, AudioService.class);
        play.putExtra(extra + "TRACK_INDEX", index);
        play.putExtra(extra + "PLAYLIST_ID", playlistId);
        // PendingIntent matching ignores extras, and with flags 0 an existing match is returned
        // unchanged. Using the index as the request code keeps each load intent distinct.
        play.putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(activity, index, load, 0));
        return play;
    }
}
