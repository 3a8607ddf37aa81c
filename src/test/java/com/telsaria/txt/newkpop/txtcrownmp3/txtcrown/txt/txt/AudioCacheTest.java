/*
 * Robolectric tests of the track cache. The Audio499135 screen and the cache, downloader and audio
 * services run in one SystemHost against a local HttpServer that serves the remote playlist's
 * tracks. Each test arranges a cache index, calls start and selects context-menu items by group
 * and track. It then pumps the host and checks the served requests, the cache entries and files,
 * the download notification and the broadcasts collected in heard. The handler's two latches let a
 * test hold a download halfway while it sends a cancel.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix shared by the app's action and extra names; the tests append the rest of each name.
     */
    private static final String P = "com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt.";
    /**
     * INDEX is the index the service saves to. OLD is a differently named index that the service
     * reads at start and then removes.
     */
    private static final String INDEX = "audio_cache.dat", OLD = "Audio499135_cache.dat";
    // The remote playlist's tracks
    private static final String[] FILES = {"a.mp3", "b.mp3", "404.mp3", "page.mp3", "slow.mp3"};
    /**
     * Indices into FILES. Tracks 2 and 3 are reached by number in the refused-download loop.
     */
    private static final int A = 0, B = 1, SLOW = 4;

    /**
     * Every track serves these 20000 bytes, all set to 7 in setUp, so a cached file can be
     * compared byte for byte.
     */
    private final byte[] body = new byte[20000];
    /**
     * halfSent opens once any response has sent its first part. cancelHanded holds the slow
     * response until the test has handed over the cancel. tearDown opens it so a waiting handler
     * is not left for its 10 seconds.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1), cancelHanded = new CountDownLatch(1);
    /**
     * requests is filled on the server's threads while the test reads it, hence the concurrent
     * list. heard is filled by a receiver on the main looper.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>(), heard = new ArrayList<>();
    private HttpServer server;
    private SystemHost host;
    private ActivityController<Audio499135> screen;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Arrays.fill(body, (byte) 7);
        // Port 0 takes any free loopback port; url() reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange x) {
                String path = x.getRequestURI().getPath();
                requests.add(path + " " + x.getRequestHeaders().getFirst("Accept"));
                try {
                    x.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=UTF-8" : "audio/mpeg");
                    // 404.mp3 fails with a 404 and page.mp3 answers with an HTML type. The
                    // declared length is always the full 20000, so a client reading the slow file
                    // waits for the rest.
                    x.sendResponseHeaders(path.equals("/404.mp3") ? 404 : 200, body.length);
                    // The slow file sends its second half once the cancel has reached the downloader
                    int half = path.equals("/slow.mp3") ? body.length / 2 : 0;
                    x.getResponseBody().write(body, 0, half);
                    x.getResponseBody().flush();
                    halfSent.countDown();
                    if (half > 0) {
                        cancelHanded.await(10, TimeUnit.SECONDS);
                    }
                    x.getResponseBody().write(body, half, body.length - half);
                } catch (Exception e) {
                    // The downloader hung up
                }
                x.close();
            }
        });
        server.start();
        host = new SystemHost();
    }

    @After
    public void tearDown() {
        cancelHanded.countDown();
        server.stop(0);
    }

    private String url(int track) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + FILES[track];
    }

    /** The screen, bound to the services, with a playlist of remote files from its manager. */
    private void start() throws Exception {
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // Intents carrying CATEGORY_DEFAULT match only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the last part of the action, so entries read like "DOWNLOADED <url>".
                // PROGRESS records the notification's progress maximum instead of an extra.
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                // The service's receiver, registered first, has updated the notification
                heard.add(action + " " + (action.equals("PROGRESS") ? notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX)
                        : intent.hasExtra(P + "extra.FILENAME") ? intent.getStringExtra(P + "extra.FILENAME")
                        : intent.getStringExtra(P + "extra.FROM_URI")));
            }
        }, filter);
        screen = Robolectric.buildActivity(Audio499135.class).setup();
        host.pump();
        String[] urls = new String[FILES.length], types = new String[FILES.length];
        for (int i = 0; i < FILES.length; i++) {
            urls[i] = url(i);
            types[i] = "link";
        }
        // Every track is a link whose title and description are its file name.
        Audio499135_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("remote", "")
                .addTracks(urls, FILES, FILES, types).build());
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(Audio499135_PlaylistManager.getActionPrefix()
                + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        host.pump();
        // Drops the broadcasts from startup, so each test sees only its own.
        heard.clear();
    }

    private void item(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.get().onContextItemSelected(item);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private CacheItem entry(int track) {
        return cache().getCacheItem(url(track));
    }

    private File cached(int track) {
        // The same name a fresh map generates for the URL, inside the cache folder.
        return new File(AudioCacheMap.getFolder(), new AudioCacheMap(null).generateFilename(url(track)));
    }

    private Notification notification() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    private void intent(String action, String extra, String value) throws Exception {
        host.deliver(new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value));
    }

    /** A cache file of an earlier run: the tracks downloaded, A persistent but its file gone. */
    private void writeCache(String name, int... tracks) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        for (int track : tracks) {
            map.setFilename(url(track), cached(track).getName());
            map.setDownloaded(url(track), true);
            map.setPersistent(url(track), track == A);
            map.setStatus(url(track), CacheItem.Status.DOWNLOADED);
            if (track != A) {
                cached(track).getParentFile().mkdirs();
                Files.write(cached(track).toPath(), body);
            }
        }
        // Saved under the given name, as a cache written by an earlier run would be.
        map.write(host.app, name);
    }

    @Test
    public void downloadThenPlayFromCache() throws Exception {
        start();
        // The shadow player opens only sources it has media info for: here 9000 ms long with no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached(A).getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(9000, 0));
        item(11, A);
        assertNotNull(notification());
        host.pump();
        assertArrayEquals(body, Files.readAllBytes(cached(A).toPath()));
        assertEquals(Arrays.asList("/a.mp3 audio/*"), requests);
        assertEquals(CacheItem.Status.DOWNLOADED, entry(A).status);
        // PROGRESS carries the full 20000, then the download and the index save are reported.
        assertEquals(Arrays.asList("PROGRESS " + body.length, "DOWNLOADED " + url(A), "SAVED " + INDEX), heard);
        assertNull(notification());
        // Autoplay, from the local file: the only source the player knows
        assertEquals(AudioService.State.Playing, host.service(AudioService.class).getState());
        assertFalse(host.service(AudioService.class).isStreaming());
    }

    @Test
    public void alreadyCachedOrNoNetworkDownloadsNothing() throws Exception {
        writeCache(INDEX, B);
        start();
        item(12, B);
        assertNull(notification());
        host.pump();
        assertEquals(Arrays.asList("ALREADY_IN_CACHE " + url(B)), heard);
        assertTrue(requests.isEmpty());

        // With no active network, the next download starts no service and queueDownload refuses
        // it.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        item(12, A);
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(notification());
        assertFalse(cache().queueDownload(url(A)));
    }

    @Test
    public void cancelledOrRefusedDownloadLeavesNoFile() throws Exception {
        start();
        // The downloader gets its intents through onStartCommand, as from the system: the download
        // runs on its worker thread while the cancel arrives.
        FileDownloader downloader = host.service(FileDownloader.class);
        item(12, SLOW);
        // Start id 1 runs the slow download. halfSent confirms it is partway through the body
        // before the cancel is handed over as start id 2.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        item(13, SLOW);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        // Releases the held second half of the slow response.
        cancelHanded.countDown();
        ShadowPausedLooper main = Shadow.extract(getMainLooper());
        // The status is posted back from the worker thread. The main looper is therefore polled
        // and idled up to 100 times, about 10 seconds, until it shows CANCELLED.
        for (int i = 0; i < 100 && entry(SLOW).status != CacheItem.Status.CANCELLED; i++) {
            main.poll(100);
            main.idle();
        }
        assertEquals(CacheItem.Status.CANCELLED, entry(SLOW).status);
        assertFalse(cached(SLOW).exists());

        // Tracks 2 and 3, the 404 and the HTML page, each end in ERROR with no file.
        for (int track = 2; track <= 3; track++) {
            item(12, track);
            host.pump();
            assertEquals(CacheItem.Status.ERROR, entry(track).status);
            assertFalse(cached(track).exists());
        }
        assertNull(notification());
    }

    @Test
    public void deleteCachedFile() throws Exception {
        writeCache(INDEX, B);
        start();
        item(19, B);
        host.pump();
        assertFalse(cached(B).exists());
        // After deletion the entry stays, back at READY and no longer downloaded.
        assertEquals(CacheItem.Status.READY, entry(B).status);
        assertFalse(cache().isDownloaded(url(B)));
        assertEquals(Arrays.asList("DELETED " + url(B)), heard);
    }

    @Test
    public void saveLoadAndMergeCacheFiles() throws Exception {
        writeCache(OLD, B);
        start();
        // The entries of the OLD index are known at start, and its file is gone.
        assertTrue(cache().isDownloaded(url(B)));
        assertFalse(host.app.getFileStreamPath(OLD).exists());
        intent("SAVE_CACHE", "FILENAME", INDEX);
        // A change made while that save runs is still unsaved once it reports, and is saved on close.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        host.deliver(shadowOf(host.app).getNextStartedService());
        cache().setPlaybackPosition(url(B), 1234);
        host.pump();
        assertEquals(Arrays.asList("SAVED " + INDEX), heard);

        // The next run: a new process reads the index back
        screen.pause().stop().destroy();
        cache().onDestroy();
        host.pump();
        // A fresh host stands for the new process. Reading 1234 back shows that the change made
        // during the save was written.
        host = new SystemHost();
        start();
        assertTrue(cache().isDownloaded(url(B)));
        assertEquals(1234, entry(B).playbackPosition);
        intent("LOAD_CACHE", "FILENAME", INDEX);
        host.pump();
        assertEquals(Arrays.asList("LOADED " + INDEX), heard);
    }

    @Test
    public void downloadForAnotherCacheFileGoesThroughUpdater() throws Exception {
        start();
        // The download is requested by URI alone, before the current index changes.
        intent("DOWNLOAD", "FROM_URI", url(A));
        // Another index becomes current before the download ends
        cache().switchFile("other.dat");
        host.pump();
        assertTrue(heard.contains("DOWNLOADED " + url(A)));
        assertNull(notification());
        // The result lands in INDEX, not in other.dat, as switching back shows.
        assertFalse(cache().isDownloaded(url(A)));
        cache().switchFile(INDEX);
        assertTrue(cache().isDownloaded(url(A)));
    }

    @Test
    public void cacheSyncOnConnect() throws Exception {
        writeCache(INDEX, A, B);
        // A is marked persistent but has no file; B has its file but is not persistent.
        start();
        // Back to the screen: the sync runs on the remote playlist
        screen.pause().stop().restart().resume();
        host.pump();
        // After the sync the marks follow the files: A loses its mark and B gains one.
        assertFalse(entry(A).persistent);
        assertTrue(entry(B).persistent);
    }
}
