/*
 * Exercises the two playlist managers and the Playlist model under Robolectric. A local broadcast
 * receiver registered in setUp logs each manager broadcast as a short "NAME:status" string into
 * heard, and heard(...) compares that log and clears it, so each check covers only the broadcasts
 * since the previous one. Tests either open the screens or start the manager services directly
 * with resource-array extras. They call host.pump() after each step so queued work has run, then
 * check the rows shown, the JSON file written under the files directory and the log. Navigation,
 * shuffle and remote M3U expansion are tested on Playlist objects built in place.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * PKG ends with a dot so screen names and PlaylistManager suffixes can be appended directly;
     * EXTRA is the prefix of every extra key the tests put on intents.
     */
    private static final String PKG = "com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * The titles the Audio499135 screen is expected to show once its tracks are expanded, in
     * display order.
     */
    private static final List<String> FIVE = Arrays.asList("Tone One", "Tone Two", "Tone Three", "Tone Four", "Tone Five");
    private SystemHost host;
    private HttpServer server;
    /**
     * Only recorder adds to this list and only heard(String...) empties it, so it always holds the
     * broadcasts since the last check.
     */
    private final List<String> heard = new ArrayList<String>();
    // "NAME:status" of each manager broadcast.
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Keeps only the text after the last dot of the action, so
            // "...Audio499135.PlaylistManager.broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED";
            // a missing STATUS extra is appended as "null", giving "PLAYLIST_SAVED:null".
            heard.add(action.substring(action.lastIndexOf('.') + 1) + ":" + intent.getStringExtra(EXTRA + "STATUS"));
        }
    };

    @Before
    public void setUp() throws Exception {
        host = new SystemHost();
        IntentFilter filter = new IntentFilter();
        // Each screen's manager broadcasts under its own prefix, so the four PLAYLIST_ outcomes
        // and ERROR are registered once per screen; a broadcast with any other action is never
        // recorded.
        for (String screen : new String[] {"Audio499135", "Audio499136"}) {
            for (String name : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
                filter.addAction(PKG + screen + ".PlaylistManager.broadcast.PLAYLIST_" + name);
            }
            filter.addAction(PKG + screen + ".PlaylistManager.broadcast.ERROR");
        }
        // An intent matches the filter only if the filter lists every category the intent carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // The receiver is unregistered and the server stopped with no delay so nothing from this
        // test lingers; server stays null in every test but the remote M3U one.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
        if (server != null) {
            server.stop(0);
        }
    }

    private static List<String> rows(Activity activity) {
        // Only rows laid out as children of the RecyclerView are read, in child order, so the
        // screen must be tall enough for every row to appear.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private void heard(String... expected) {
        // A copy of heard is compared so the failure message shows the log as it was; order
        // matters, and clearing afterwards makes the next check start from empty.
        assertEquals(Arrays.asList(expected), new ArrayList<String>(heard));
        heard.clear();
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void audio499135ExpandsOnFirstStartLoadsOnSecondAndRefreshExpandsAgain() throws Exception {
        // First start: no saved file exists, so the manager reports NOT_LOADED with NOT_FOUND,
        // expands the track arrays into five rows and writes Audio499135_playlist.json.
        ActivityController<Audio499135> first = Robolectric.buildActivity(Audio499135.class).setup();
        host.pump();
        assertEquals(FIVE, rows(first.get()));
        heard("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED:null", "PLAYLIST_SAVED:null");
        assertTrue(new File(host.app.getFilesDir(), "Audio499135_playlist.json").exists());
        // Stopping the screen causes one more save, with no load or expansion.
        first.pause().stop();
        host.pump();
        heard("PLAYLIST_SAVED:null");

        // The second start finds the saved file fresh, so it loads (LOADED) instead of expanding,
        // then saves again.
        ActivityController<Audio499135> second = Robolectric.buildActivity(Audio499135.class).setup();
        host.pump();
        assertEquals(FIVE, rows(second.get()));
        heard("PLAYLIST_LOADED:null", "PLAYLIST_SAVED:null");
        // The list read back from the JSON file keeps the assets folder of its tracks.
        assertEquals("Audio499135", Audio499135_PlaylistManager.getCurrentPlaylist().folder);
        // Refresh skips the saved file and expands again, yielding the same five rows.
        shadowOf(second.get()).clickMenuItem(R.id.refresh);
        host.pump();
        heard("PLAYLIST_EXPANDED:null", "PLAYLIST_SAVED:null");
        assertEquals(FIVE, rows(second.get()));
        second.pause().stop();
    }

    @Test
    public void audio499136ShowsItsTwoTracks() throws Exception {
        ActivityController<Audio499136> screen = Robolectric.buildActivity(Audio499136.class).setup();
        host.pump();
        assertEquals(Arrays.asList("Tone One", "Tone Two"), rows(screen.get()));
        screen.pause().stop();
    }

    @Test
    public void bothManagersAnswerLoadExpandSaveAndCancel() throws Exception {
        // Both managers run the same load, expand, save and cancel sequence, each first seeded
        // with an empty playlist through its own setter.
        Audio499135_PlaylistManager.setCurrentPlaylist(seed());
        checkManager(Audio499135_PlaylistManager.class, "Audio499135");
        Audio499136_PlaylistManager.setSharedPlaylist(seed());
        checkManager(Audio499136_PlaylistManager.class, "Audio499136");
    }

    // The empty playlist the screen hands over before EXPAND.
    private Playlist seed() {
        // Only path is set, so build() gives a playlist with no items; both managers receive this
        // same path.
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.path = "Audio499135/playlist_936128_702461_499135";
        return builder.build();
    }

    private void send(Class<? extends Service> cls, String action, String filename) throws Exception {
        // Every command carries the Audio499135 resource arrays, whichever manager class receives
        // it; filename may be null, meaning no file, or empty, as the EXPAND calls pass it.
        Intent intent = new Intent(action).setClass(host.app, cls).putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio499135_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio499135_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio499135_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio499135_track_types);
        // Pumping right after the start lets the manager handle the command, so each send returns
        // after its broadcast has been recorded.
        host.app.startService(intent);
        host.pump();
    }

    // Dates a saved file back by the given hours.
    private JSONObject age(String name, int hours) throws Exception {
        File file = new File(host.app.getFilesDir(), name);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Rewrites only the timestamp, in milliseconds: for 23 hours it becomes now minus
        // 82,800,000; the long literal keeps hours * 3600000 from overflowing int.
        json.put("timestamp", System.currentTimeMillis() - hours * 3600000L);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        return json;
    }

    // Both managers get the Audio499135 arrays, which hold an asset M3U.
    private void checkManager(Class<? extends Service> cls, String screen) throws Exception {
        String a = PKG + screen + ".PlaylistManager.action.";
        String f = screen + ".json";
        // LOAD and SAVE with no filename are expected to fail with ERROR_LOADING and ERROR_SAVING.
        // A LOAD of a file not yet written reports NOT_FOUND. EXPAND followed by SAVE then writes
        // f.
        send(cls, a + "LOAD", null);
        send(cls, a + "SAVE", null);
        send(cls, a + "LOAD", f);
        send(cls, a + "EXPAND", "");
        send(cls, a + "SAVE", f);
        heard("ERROR:ERROR_LOADING", "ERROR:ERROR_SAVING", "PLAYLIST_NOT_LOADED:NOT_FOUND",
                "PLAYLIST_EXPANDED:null", "PLAYLIST_SAVED:null");
        // The saved file holds all five expanded items; backdating it by 23 hours keeps it inside
        // the default one-day limit.
        assertEquals(5, age(f, 23).getJSONArray("items").length());
        // Without an age extra a load takes a file up to one day old.
        send(cls, a + "LOAD", f);
        // At 25 hours the same load reports STALE instead of LOADED.
        age(f, 25);
        send(cls, a + "LOAD", f);
        // A damaged file loads nothing, so the screen expands again.
        Files.write(new File(host.app.getFilesDir(), f).toPath(), "{".getBytes("UTF-8"));
        send(cls, a + "LOAD", f);
        heard("PLAYLIST_LOADED:null", "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:ERROR_LOADING");
        // The system hands CANCEL to onStartCommand; what the instance handles later reports it once.
        host.service(cls).onStartCommand(new Intent(a + "CANCEL").setClass(host.app, cls), 0, 1);
        send(cls, a + "LOAD", f);
        send(cls, a + "EXPAND", "");
        heard("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING");
    }

    @Test
    public void navigationFollowsRepeatModeAndShuffleKeepsTheTrack() {
        // Built from the Audio499135 arrays without expansion, this playlist has four items,
        // indexes 0 to 3, as the size check at the end confirms.
        Playlist p = new Playlist.Builder(host.app).addTracks(host.app, R.array.Audio499135_track_files,
                R.array.Audio499135_track_titles, R.array.Audio499135_track_descriptions,
                R.array.Audio499135_track_types).build();
        p.setCurrentIndex(3);
        // In the default repeat mode, moving past the last item or before the first one fails and
        // returns false.
        assertFalse(p.moveToNext(Playlist.MoveReason.COMPLETED));
        p.setCurrentIndex(0);
        assertFalse(p.moveToPrevious());
        // ALL_TRACKS wraps in both directions: previous from 0 goes to 3, and next from 3 goes
        // back to 0.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.moveToPrevious() && p.getCurrentIndex() == 3);
        assertTrue(p.moveToNext(Playlist.MoveReason.COMPLETED) && p.getCurrentIndex() == 0);
        // ONE_TRACK keeps index 0 when a track completes, but a MANUAL move still advances to 1
        // and still stops at the last index.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.moveToNext(Playlist.MoveReason.COMPLETED) && p.getCurrentIndex() == 0);
        assertTrue(p.moveToNext(Playlist.MoveReason.MANUAL) && p.getCurrentIndex() == 1);
        p.setCurrentIndex(3);
        assertFalse(p.moveToNext(Playlist.MoveReason.MANUAL));

        // Ten shuffles must all leave the very same AudioItem object current, and the count stays
        // four.
        p.setCurrentIndex(2);
        AudioItem current = p.getCurrentItem();
        for (int i = 0; i < 10; i++) {
            p.shuffle();
            assertSame(current, p.getCurrentItem());
        }
        assertEquals(4, p.size());
    }

    @Test
    public void remoteM3uExpandsIntoLinksAndStreams() throws Exception {
        // Port 0 lets the system pick a free port, and base is built after binding so the served
        // M3U can name an absolute URL on this same server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/list/tones.m3u", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Two entries: a relative path, resolved against the list's URL, and an absolute
                // live URL with duration -1.
                byte[] body = ("#EXTM3U\n#EXTINF:5,Remote One\none.mp3\n#EXTINF:-1,Radio\n" + base + "/live\n")
                        .getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        String[] none = new String[0];
        // No handler exists for /gone.m3u, so the server answers it with a 404 and the expander is
        // expected to drop that list.
        Playlist p = new Playlist.PlaylistExpander("Audio499135/remote", "Remote").addTracks(
                new String[] {base + "/list/tones.m3u", base + "/gone.m3u"}, none, none,
                new String[] {"playlist", "playlist"}).build();
        // The list that cannot be read is left out.
        assertEquals(2, p.size());
        // one.mp3 resolves against /list/tones.m3u to base + "/list/one.mp3"; the duration-5 track
        // is cacheable, while the -1 Radio entry is a live stream and is not.
        assertEquals(base + "/list/one.mp3", p.getItem(0).uri);
        assertTrue("Remote One".equals(p.getItem(0).title) && p.getItem(0).isCacheable());
        assertTrue("Radio".equals(p.getItem(1).title) && p.getItem(1).type.isLiveStream());
        assertFalse(p.getItem(1).isCacheable());

        // A cancelled expander is expected to return null from build, even for a plain asset
        // track.
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("Audio499135/remote", "Remote");
        cancelled.cancel();
        assertNull(cancelled.addTracks(new String[] {"tone_one.mp3"}, none, none, none).build());
    }
}
