/*
 * Exercises the four per-screen playlist manager IntentServices through their LOAD, EXPAND, SAVE
 * and CANCEL actions and checks the broadcasts and statuses they produce. Each manager is built
 * with Robolectric and its protected onHandleIntent is invoked by reflection, followed by a
 * main-looper idle so that the posted broadcasts arrive before the assertions. The managers keep
 * their playlist behind a static getter and setter whose names differ by screen, so the tests
 * choose the method name per screen. The feed is served by an HttpServer started through
 * StandInHost on StandInHost.APP_PORT and stopped after each test.
 */
package com.garmezo.topsongsselenagomez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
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

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra names share one prefix for all screens, while actions and broadcasts use the
     * per-screen prefix built by prefix().
     */
    private static final String EXTRA = "com.garmezo.topsongsselenagomez.PlaylistManager.extra.";
    /**
     * A channel with two items; expanding with it gives three tracks, the episodes at indexes 0
     * and 1 and a resource track at 2.
     */
    private static final String FEED = "<rss><channel><title>Show</title><description>Weekly</description>"
            + "<itunes:author>Host</itunes:author><itunes:category text=\"Music\"/>"
            + "<item><title>Episode 1</title><description>First</description><enclosure url=\"http://127.0.0.1:8765/files/e1.wav\"/></item>"
            + "<item><title>Episode 2</title><description>Second</description><enclosure url=\"http://127.0.0.1:8765/files/e2.wav\"/></item>"
            + "</channel></rss>";
    private static final String[] SCREENS = {"Audio515521", "Audio515853", "Audio515862", "Audio515866"};

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer host;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // The category lets broadcasts that carry CATEGORY_DEFAULT still match; intents with no
        // category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String screen : SCREENS) {
            // Five actions for each of the four screen prefixes, so one receiver hears every
            // manager.
            for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix(screen) + "broadcast." + action);
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void stopHost() {
        // host stays null in a test that never served a feed; stop(0) ends it without waiting.
        if (host != null) {
            host.stop(0);
        }
    }

    private static String prefix(String screen) {
        return "com.garmezo.topsongsselenagomez." + screen + ".PlaylistManager.";
    }

    private IntentService manager(String screen) throws Exception {
        // Loading the class by name lets one test body run for every screen; asSubclass throws at
        // once if the class is not an IntentService.
        return (IntentService) Robolectric.buildService(Class.forName("com.garmezo.topsongsselenagomez." + screen + "_PlaylistManager")
                .asSubclass(IntentService.class)).create().get();
    }

    /** Runs one action on the manager's worker step and returns the last broadcast it sent. */
    private Intent handle(IntentService manager, Intent intent) throws Exception {
        // Clearing first means the result is the last broadcast of this action only, or null when
        // it sent none.
        broadcasts.clear();
        Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
    }

    private static Intent action(String screen, String name, String file) {
        // The file name may be null, as the CANCEL action uses.
        return new Intent(prefix(screen) + "action." + name).putExtra(EXTRA + "FILENAME", file);
    }

    private static Playlist current(String screen) throws Exception {
        // Audio515862 and Audio515866 call the static accessor getLastPlaylist, the other two
        // getCurrentPlaylist; invoke(null) works because it is static.
        String getter = screen.equals("Audio515862") || screen.equals("Audio515866") ? "getLastPlaylist" : "getCurrentPlaylist";
        Method method = Class.forName("com.garmezo.topsongsselenagomez." + screen + "_PlaylistManager").getDeclaredMethod(getter);
        method.setAccessible(true);
        return (Playlist) method.invoke(null);
    }

    private Intent expand(IntentService manager, String screen) throws Exception {
        // Every screen expands with the Audio515862 resource arrays and asks for a save, so the
        // result is written to the screen's own json file.
        return handle(manager, action(screen, "EXPAND", screen + "_playlist.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio515862_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio515862_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio515862_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio515862_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Test
    public void expandSavesAndLoadsBackFreshOrStale() throws Exception {
        host = StandInHost.serve(StandInHost.APP_PORT, "/podcast.xml", () -> FEED.getBytes(StandardCharsets.UTF_8));
        for (String screen : SCREENS) {
            IntentService manager = manager(screen);
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
            // The builder's name comes back as the playlist's folder after the save and load; the
            // id is the screen name.
            builder.name = "Audio515862/playlist_3";
            builder.playlistId = screen;
            Method setter = manager.getClass().getDeclaredMethod(screen.equals("Audio515862") || screen.equals("Audio515866") ? "setLastPlaylist" : "setCurrentPlaylist", Playlist.class);
            setter.setAccessible(true);
            setter.invoke(null, builder.build());

            // EXPANDED comes first, then the save's SAVED.
            assertEquals(prefix(screen) + "broadcast.PLAYLIST_SAVED", expand(manager, screen).getAction());
            assertEquals(prefix(screen) + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
            Playlist expanded = current(screen);
            // Expansion keeps the seeded id and takes description, author and category from the
            // feed's channel.
            assertEquals(screen, expanded.id);
            assertEquals("Weekly", expanded.description);
            assertEquals("Host", expanded.author);
            assertEquals("Music", expanded.category);
            assertEquals(3, expanded.size());
            assertEquals("Episode 2", expanded.getItem(1).title);
            assertEquals("Second", expanded.getItem(1).description);
            // Feed episodes are cacheable, while the track from the resource arrays is an asset.
            assertTrue(expanded.getItem(1).isCacheable());
            assertTrue(expanded.getItem(2).isAsset());

            Intent loaded = handle(manager, action(screen, "LOAD", screen + "_playlist.json"));
            assertEquals(prefix(screen) + "broadcast.PLAYLIST_LOADED", loaded.getAction());
            assertEquals(screen, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist read = current(screen);
            // Equal by content but a new object, so the load really parsed the saved file.
            assertTrue(read.isSamePlaylist(expanded) && read != expanded);
            assertEquals("http://127.0.0.1:8765/files/e1.wav", read.getUri(0));
            assertEquals("Audio515862/playlist_3", read.folder);
            assertEquals(PlaylistStatus.FRESH, readStatus(manager));

            // A day and an hour old: stale unless the age check is off (max age 0).
            context.getFileStreamPath(screen + "_playlist.json").setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
            Intent stale = handle(manager, action(screen, "LOAD", screen + "_playlist.json"));
            assertEquals(prefix(screen) + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
            assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
            Intent anyAge = action(screen, "LOAD", screen + "_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
            assertEquals(prefix(screen) + "broadcast.PLAYLIST_LOADED", handle(manager, anyAge).getAction());

            // A file that does not exist reports NOT_FOUND instead of an error.
            Intent missing = handle(manager, action(screen, "LOAD", "none.json"));
            assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

            // A file that does not parse is a load error, and no load is left running.
            Files.write(context.getFileStreamPath(screen + "_playlist.json").toPath(), "{\"tracks\": [".getBytes(StandardCharsets.UTF_8));
            assertEquals("ERROR_LOADING", handle(manager, action(screen, "LOAD", screen + "_playlist.json")).getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(manager));
        }
    }

    private static PlaylistStatus readStatus(IntentService manager) throws Exception {
        // readStatus is static and takes a ContextWrapper, so the manager itself is passed as the
        // context.
        Method method = manager.getClass().getDeclaredMethod("readStatus", android.content.ContextWrapper.class);
        method.setAccessible(true);
        return (PlaylistStatus) method.invoke(null, manager);
    }

    @Test
    public void aFeedThatFailsOrACancelLeavesThePlaylist() throws Exception {
        // The feed path answers with a null body; expansion then reports ERROR_EXPANDING and keeps
        // the old playlist object.
        host = StandInHost.serve(StandInHost.APP_PORT, "/podcast.xml", () -> null);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.playlistId = "Audio515521";
        Playlist old = builder.build();
        // Audio515521 uses the setCurrentPlaylist name, so it can be called directly here.
        Audio515521_PlaylistManager.setCurrentPlaylist(old);
        IntentService manager = manager("Audio515521");
        Intent error = expand(manager, "Audio515521");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("Audio515521", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(old, Audio515521_PlaylistManager.getCurrentPlaylist());

        // CANCEL goes through onStartCommand rather than the worker step; after it, expand and
        // load report cancelled and a save sends a broadcast with no playlist id.
        manager.onStartCommand(action("Audio515521", "CANCEL", null), 0, 1);
        assertEquals("CANCELLED_EXPANDING", expand(manager, "Audio515521").getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_LOADING", handle(manager, action("Audio515521", "LOAD", "x.json")).getStringExtra(EXTRA + "STATUS"));
        assertNull(handle(manager, action("Audio515521", "SAVE", "x.json")).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }
}
