/*
 * Robolectric tests of AudioCacheService's downloads, deletes, cancellation and the saving and
 * merging of its cache index files. A local receiver turns each cache broadcast into a short
 * string in seen, and the tests wait on those strings. runUntilSeen removes what it found, so a
 * later wait for the same name needs another one. Every test selects its own cache file name, so
 * the index files it writes do not mix with another test's. A /slow path keeps part of a response
 * back until release is counted down, which lets a download be caught midway.
 */
package com.garmezo.topsongsselenagomez;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Drives AudioCacheService as a screen does (bound calls and DOWNLOAD / DELETE intents). The
 * services it starts are created on first use and handed each started intent; downloads come from
 * a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the service's extra keys, such as FROM_URI, AUTOPLAY, AUTOPLAY_INTENT and STATUS.
     */
    private static final String EXTRA = "com.garmezo.topsongsselenagomez.extra.";
    /**
     * Static and refilled in setUp; byte i holds the low 8 bits of i, so a missing or reordered
     * chunk fails assertArrayEquals.
     */
    private static final byte[] TRACK = new byte[50000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Entries look like "DOWNLOADED", "STATUS_CHANGE QUEUED" or "Saver SAVED".
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * One count opens it for good; tearDown counts it down as well, so a held /slow response never
     * outlives the test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AudioCacheService cache;
    /**
     * Each started intent gets the next value, so ids never repeat within a test.
     */
    private int startId;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Example: action ...AudioCache.broadcast.STATUS_CHANGE with STATUS "QUEUED" gives
            // "STATUS_CHANGE QUEUED". ...AudioCacheSaver.broadcast.SAVED gives "Saver SAVED",
            // which sets it apart from the service's own "SAVED".
            seen.add((action.contains("Saver") ? "Saver " : "") + action.substring(action.lastIndexOf('.') + 1)
                    + (intent.hasExtra(EXTRA + "STATUS") ? " " + intent.getStringExtra(EXTRA + "STATUS") : ""));
        }
    };

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < TRACK.length; i++) {
            TRACK[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port; base is built from the real one afterwards.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath();
            boolean html = name.endsWith(".html");
            // page.html differs from a good track only in this header, and the failure test
            // expects it to end in ERROR.
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            if (name.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The full length is declared even for /slow, so the client keeps waiting for the
                // rest.
                exchange.sendResponseHeaders(200, TRACK.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(TRACK, 0, 20000);
                    // The flush puts the first 20000 bytes on the wire, so a partial file can
                    // appear before /slow blocks.
                    out.flush();
                    if (name.startsWith("/slow")) {
                        // The wait is capped at 10 seconds, so a latch that is never counted down
                        // can't hang the server thread.
                        release.await(10, TimeUnit.SECONDS);
                    }
                    out.write(TRACK, 20000, TRACK.length - 20000);
                } catch (InterruptedException | java.io.IOException e) {
                    // the client went away
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction("com.garmezo.topsongsselenagomez.AudioCache.broadcast." + action);
        }
        filter.addAction("com.garmezo.topsongsselenagomez.AudioCacheSaver.broadcast.SAVED");
        // An intent matches a filter only if the filter holds every category the intent has, so
        // adding DEFAULT lets intents that carry it match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Built directly and put in the map, so intents started for AudioCacheService reach this
        // same instance.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        services.put(AudioCacheService.class, cache);
    }

    @After
    public void tearDown() {
        // Counted down first, so a /slow handler still blocked can return before the server is
        // stopped.
        release.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (Service service : services.values()) {
            // Destroying every service created, including ones runUntil made on demand.
            service.onDestroy();
        }
        server.stop(0);
    }

    /**
     * Hands started intents to their services and runs the main looper until done is true.
     */
    @SuppressWarnings("unchecked")
    private void runUntil(BooleanSupplier done) throws Exception {
        // Ten-second limit; the failure message lists the events seen so far.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out; seen " + seen, System.currentTimeMillis() < end);
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                // This needs an explicit component; request builds its intents with the service
                // class for that reason.
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
                if (!services.containsKey(type)) {
                    services.put(type, Robolectric.buildService(type).create().get());
                }
                services.get(type).onStartCommand(next, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Looper idling covers only main-thread work; the short sleep gives download threads
            // time to move on.
            Thread.sleep(5);
        }
    }

    private void runUntilSeen(String event) throws Exception {
        runUntil(() -> seen.contains(event));
        // Removes one occurrence, so a later wait for the same name passes on a duplicate already
        // received or on a new broadcast.
        seen.remove(event);
    }

    private Intent request(String action, String uri) {
        return new Intent("com.garmezo.topsongsselenagomez.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri);
    }

    private PendingIntent autoplay(String name) {
        // The autoplay intent is a broadcast, and autoplaysSent counts how many with its action
        // the app has sent.
        return PendingIntent.getBroadcast(app, 0, new Intent(name), PendingIntent.FLAG_IMMUTABLE);
    }

    private long autoplaysSent(String name) {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> name.equals(i.getAction())).count();
    }

    @Test
    public void downloadsIntoTheCacheWithAndWithoutAutoplay() throws Exception {
        cache.selectCache("dl_cache.dat");
        // The space is percent-encoded in the URI the cache is keyed by.
        String uri = base + "a/song%20one.mp3";
        app.startService(request("DOWNLOAD", uri).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay("play.a")));
        runUntilSeen("DOWNLOADED");
        // The status broadcasts arrive before DOWNLOADED; only their presence is checked, not
        // their order.
        assertTrue(seen.containsAll(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE DOWNLOADED")));
        CacheItem item = cache.getItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.path.startsWith(cache.getCacheFolder()));
        // The stored file must match all 50000 bytes the server sent.
        assertArrayEquals(TRACK, Files.readAllBytes(new File(cache.getPath(uri)).toPath()));
        assertEquals(1, autoplaysSent("play.a"));
        // The foreground notification is gone once the download ends.
        assertTrue(shadowOf(cache).isForegroundStopped());
        // The service also broadcasts SAVED after the download; it is consumed here so later waits
        // start clean.
        runUntilSeen("SAVED");

        String other = base + "b.mp3";
        // downloadFile takes no autoplay intent, so the count for play.a stays at 1 below.
        assertTrue(cache.downloadFile(other));
        runUntilSeen("DOWNLOADED");
        assertTrue(cache.isDownloaded(other));
        assertEquals(1, autoplaysSent("play.a"));

        // A track already in the cache is not fetched again, and the notification goes.
        assertTrue(cache.download(uri, false, true, autoplay("play.a")));
        runUntilSeen("ALREADY_IN_CACHE");
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndInErrorWithNoFile() throws Exception {
        cache.selectCache("err_cache.dat");
        for (String uri : new String[] {base + "missing.mp3", base + "page.html"}) {
            // Cleared for each URI, so the ERROR checked next belongs to this download.
            seen.clear();
            cache.downloadFile(uri);
            assertEndsWithNoFile(uri, "ERROR");
            assertTrue(seen.contains("ERROR"));
        }
    }

    private void assertEndsWithNoFile(String uri, String state) throws Exception {
        runUntil(() -> seen.contains("STATUS_CHANGE " + state));
        assertFalse(cache.isDownloaded(uri));
        assertFalse(new File(cache.getPath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsADownloadMidwayAndDropsThePartialFile() throws Exception {
        cache.selectCache("cancel_cache.dat");
        String uri = base + "slow.mp3";
        cache.downloadFile(uri);
        // Waits until the first 20000 bytes are on disk while the server holds the rest back.
        runUntil(() -> new File(cache.getPath(uri)).length() > 0);
        assertFalse(shadowOf(cache).isForegroundStopped());
        assertEquals(app.getString(R.string.status_downloading),
                shadowOf(cache).getLastForegroundNotification().extras.getString("android.title"));
        cache.cancelDownload(uri);
        // Waits until the cancel request has reached the service before the server is let go, so
        // the rest of the body comes too late to count.
        runUntil(() -> shadowOf(app).peekNextStartedService() == null);
        release.countDown();
        assertEndsWithNoFile(uri, "CANCELLED");
    }

    private String downloaded(String cacheFile, String name) throws Exception {
        cache.selectCache(cacheFile);
        cache.downloadFile(base + name);
        runUntilSeen("DOWNLOADED");
        return base + name;
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = downloaded("del_cache.dat", "c.mp3");
        File file = new File(cache.getPath(uri));
        app.startService(request("DELETE", uri));
        runUntilSeen("DELETED");
        assertFalse(file.exists());
        assertFalse(cache.getItem(uri).cached);
        // After deletion the item stays in the index as READY with cached false.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
    }

    /**
     * The index is written when the service ends and read back by the next one.
     */
    @Test
    public void indexIsSavedAndLoadedBack() throws Exception {
        String uri = downloaded("round_cache.dat", "d.mp3");
        runUntilSeen("SAVED");
        // Changes made after the download, so the round trip has to carry values written after the
        // file was fetched.
        cache.setValue(uri, 1234, CacheItem.CacheState.PAUSED);
        cache.setState(base + "e.mp3", CacheItem.CacheState.QUEUED);
        CacheItem before = cache.getItem(uri);
        seen.clear();
        // The index is written at destruction; the saver reports it as "Saver SAVED".
        cache.onDestroy();
        runUntilSeen("Saver SAVED");

        AudioCacheService.registerCache("round_cache.dat", null);
        // The new instance replaces the destroyed one in the map, so tearDown destroys it too.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        services.put(AudioCacheService.class, cache);
        // Selecting a file whose index is on disk loads it, ending in LOADED.
        cache.selectCache("round_cache.dat");
        runUntilSeen("LOADED");
        CacheItem after = cache.getItem(uri);
        assertEquals(1234, after.value);
        assertEquals(CacheItem.CacheState.PAUSED, after.state);
        assertTrue(after.cached);
        assertEquals(before.path, after.path);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(base + "e.mp3").state);
    }

    /**
     * As a screen binds: the shared file is merged into the screen's own cache and deleted.
     */
    @Test
    public void mergeFoldsTheSharedFileIntoTheSelectedCache() throws Exception {
        // A map built outside the service with the same capacity, written out as if another screen
        // had saved it.
        AudioCacheMap shared = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        shared.setValue(base + "f.mp3", 42, CacheItem.CacheState.STOPPED);
        shared.setValue(base + "g.mp3", 1, CacheItem.CacheState.STOPPED);
        AudioCacheSaver.write(app, "shared_cache.dat", shared);

        // The merge is asked for before the cache is selected, the order a screen follows when it
        // binds.
        cache.mergeCache("shared_cache.dat");
        cache.selectCache("own_cache.dat");
        // Set before the load finishes; afterwards g stays QUEUED while f takes the shared value
        // 42, so the local state wins over the merged STOPPED.
        cache.setState(base + "g.mp3", CacheItem.CacheState.QUEUED);
        runUntilSeen("LOADED");
        assertEquals(42, cache.getItem(base + "f.mp3").value);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(base + "g.mp3").state);
        // The shared file is deleted once it has been merged, in the background.
        runUntil(() -> !app.getFileStreamPath("shared_cache.dat").exists());
        cache.mergeCache("shared_cache.dat");
        // A second merge, now with no file, starts no service.
        assertTrue(shadowOf(app).peekNextStartedService() == null);
    }

    /**
     * A download finishing after the screen switched caches is recorded in the cache it began in.
     */
    @Test
    public void updaterMarksTheDownloadInTheCacheItBeganIn() throws Exception {
        cache.selectCache("first_cache.dat");
        String uri = base + "h.mp3";
        // The download starts while first_cache.dat is selected.
        cache.download(uri, false, true, autoplay("play.h"));
        // Switching away before the download ends means the finished item must not land in the
        // newly selected cache.
        cache.selectCache("second_cache.dat");
        runUntilSeen("DOWNLOADED");
        assertFalse(cache.hasItem(uri));
        // The autoplay still fires exactly once, even though the cache changed under it.
        assertEquals(1, autoplaysSent("play.h"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        runUntilSeen("SAVED");
        AudioCacheService.registerCache("first_cache.dat", null);
        // Reloading the first cache shows the download recorded there, with its file on disk.
        cache.selectCache("first_cache.dat");
        runUntilSeen("LOADED");
        assertTrue(cache.getItem(uri).cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        assertTrue(new File(cache.getPath(uri)).exists());
    }
}
