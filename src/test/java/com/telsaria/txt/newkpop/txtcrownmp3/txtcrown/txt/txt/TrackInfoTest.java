/*
 * Tests the track-info dialog of the Audio499135 screen for an asset track, remote M3U entries and
 * a live stream. setUp starts a loopback HTTP server that serves an M3U on every path except
 * /7.html, which returns statusPage and counts hits. It also maps asset descriptors to stable
 * "asset@offset" names, so tags registered with ShadowMediaMetadataRetriever match what the screen
 * opens. Then it builds SystemHost, the activity and a pump. Each test picks a context item,
 * idles, and reads the latest dialog through text(), where hidden views read as null.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Bound to port 0 on loopback, so the OS picks a free port; base is built from the port
     * actually assigned.
     */
    private HttpServer server;
    private String base;
    private String statusPage;
    /**
     * The handler runs on the server's own thread while assertions read this on the test thread,
     * hence volatile.
     */
    private volatile int statusHits;
    private Audio499135 screen;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Two entries: "song.mp3" with duration 1 and "stream" with duration -1. The
                // remote-file test registers tags under base + "song.mp3", so it relies on the
                // relative entry resolving against the list's URL.
                String body = "#EXTM3U\n#EXTINF:1,Remote Song\nsong.mp3\n#EXTINF:-1,Radio\nstream\n";
                // Only this path gets the status page; failedStatusPageIsNotFetchedAgain checks
                // statusHits to prove the page was requested once.
                if (exchange.getRequestURI().getPath().equals("/7.html")) {
                    statusHits++;
                    body = statusPage;
                }
                byte[] bytes = body.getBytes("UTF-8");
                // The length is the UTF-8 byte count, which Content-Length needs, not the
                // character count.
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // An asset's descriptor differs on every openFd; its offset in the apk names it.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        // The host resets statics and registers binders before the activity binds; pump then
        // delivers the start intents the activity sent during setup.
        SystemHost host = new SystemHost();
        screen = Robolectric.buildActivity(Audio499135.class).setup().get();
        host.pump();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Gives the screen a playlist of a remote file (0) and a live stream (1), read from an M3U. */
    private void useRemotePlaylist() {
        // The arrays are parallel: one entry pointing at the server's M3U, with description
        // "Online" and type "playlist". The remote tests expect its two lines as tracks 0 and 1,
        // each keeping that description.
        Playlist playlist = new Playlist.PlaylistExpander("Audio499135/remote", "Remote")
                .addTracks(new String[] {base + "list.m3u"}, new String[] {""}, new String[] {"Online"},
                        new String[] {"playlist"}).build();
        Audio499135_PlaylistManager.setCurrentPlaylist(playlist);
        // Idling afterwards lets the screen's receiver handle the broadcast before the test goes
        // on.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(
                Audio499135_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog requestInfo(int index) {
        // The item id carries the track index, and group id 6 is the combination these tests use
        // to open the info dialog.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        assertTrue(screen.onContextItemSelected(item));
        // Idling runs the posted task result. getLatestDialog gives whichever dialog was shown
        // last, which is the progress dialog if the task is still pending.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Views that are GONE or INVISIBLE read as null, so assertNull means hidden rather than
        // empty text.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private static void addTags(String source, String title, String artist, String album, String year) {
        DataSource dataSource = DataSource.toDataSource(source);
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @Test
    public void assetTrackShowsItsTagsAndHidesEmptySections() throws Exception {
        AssetFileDescriptor fd = screen.getAssets().openFd("Audio499135/tone_one.mp3");
        fd.close();
        // Only the start offset is needed; it forms the same "asset@" name the transform gives
        // when the screen opens this asset.
        addTags("asset@" + fd.getStartOffset(), "Sine", "The Tones", "Test Signals", "2024");
        Dialog info = requestInfo(0);
        assertTrue(info.isShowing());
        assertEquals("Sine", text(info, R.id.title_text));
        assertEquals("The Tones", text(info, R.id.artist_text));
        assertEquals("Test Signals", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        // The description comes from the playlist, not from the tags.
        assertEquals("A short test tone", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_line).getVisibility());
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void trackWithoutTagsShowsItsPlaylistTitle() {
        Dialog info = requestInfo(1);
        assertEquals("Tone Two", text(info, R.id.title_text));
        // Without tags, the heading hides along with its value.
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
        assertNull(text(info, R.id.artist_text));
        assertNull(text(info, R.id.album_text));
        assertNull(text(info, R.id.year_text));
    }

    @Test
    public void remoteFileShowsTheTagsReadThroughItsUrl() {
        useRemotePlaylist();
        // The empty album tag must hide the album section, as the assertNull below checks.
        addTags(base + "song.mp3", "Remote Tag", "Far Artist", "", "1999");
        Dialog info = requestInfo(0);
        assertEquals("Remote Tag", text(info, R.id.title_text));
        assertEquals("Far Artist", text(info, R.id.artist_text));
        assertNull(text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals("Online", text(info, R.id.description_text));
    }

    @Test
    public void liveStreamShowsTheStatusPageLines() {
        useRemotePlaylist();
        // Traced through the assertions: field 1 (3) is current listeners, field 3 (7) peak, field
        // 4 (50) max, field 6 (128) bitrate, and everything after field 6, commas included, is the
        // song line.
        statusPage = "<html><body>3,1,7,50,6,128,Artist - Song, Live</body></html>";
        Dialog info = requestInfo(1);
        // The expected text joins lines with the platform separator instead of a hard-coded "\n".
        String crlf = System.getProperty("line.separator");
        assertEquals("Radio" + crlf + crlf + "Artist - Song, Live", text(info, R.id.title_text));
        assertEquals("Stream is online" + crlf + "Listeners: 3 of 50" + crlf + "Peak listeners: 7" + crlf
                + "Max listeners: 50" + crlf + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
    }

    @Test
    public void failedStatusPageIsNotFetchedAgain() {
        useRemotePlaylist();
        statusPage = "<html><body>not a status</body></html>";
        Dialog first = requestInfo(1);
        assertEquals("Radio", text(first, R.id.title_text));
        assertNull(text(first, R.id.shoutcast_text));
        first.dismiss();
        Dialog second = requestInfo(1);
        // Two requests hit the status page once: the first failure is remembered, and the second
        // dialog shows only the playlist title.
        assertEquals(1, statusHits);
        assertTrue(second.isShowing());
        assertEquals("Radio", text(second, R.id.title_text));
        assertNull(text(second, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheTask() {
        // The task's work waits here until the progress dialog has been cancelled.
        final List<Runnable> queued = new ArrayList<Runnable>();
        // This replaces the synchronous executor from SystemHost, so the task's work runs only
        // when the test runs it.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                queued.add(command);
            }
        });
        Dialog progress = requestInfo(0);
        assertTrue(progress instanceof ProgressDialog);
        // Exactly one task is queued: the info request behind the progress dialog.
        assertEquals(1, queued.size());
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The work runs after the cancel; the checks below show the progress dialog stays closed
        // and no info dialog opens.
        queued.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void statusPagesNotInTheServerFormAreRejected() {
        // Each input lacks one part of the accepted form: no body tags, only six fields, a
        // non-numeric field, and tags in the wrong order.
        assertNull(ShoutcastInfoTask.parse("3,1,7,50,6,128,Song"));
        assertNull(ShoutcastInfoTask.parse("<body>3,1,7,50,6,128</body>"));
        assertNull(ShoutcastInfoTask.parse("<body>3,1,seven,50,6,128,Song</body>"));
        assertNull(ShoutcastInfoTask.parse("</body>3,1,7,50,6,128,Song<body>"));
    }
}
