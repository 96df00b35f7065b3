/*
 * Drives the three track-info tasks under Robolectric and checks what their callbacks receive.
 * StreamInfoTask reads a status page from a local HttpServer, while AssetInfoTask and FileInfoTask
 * get their tags from ShadowMediaMetadataRetriever. Each test starts a task, lets the main looper
 * run, then inspects calls.
 */
package com.garmezo.topsongsselenagomez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private HttpServer server;
    /**
     * This is the body of /7.html and is read on every request, so a test sets it before starting
     * a lookup.
     */
    private String page;
    /**
     * Holds every callback argument in the order the callbacks fire; an error is stored as its
     * text and code joined by a space.
     */
    private final List<Object> calls = new ArrayList<>();

    /** Records what a lookup delivers, in order. */
    private final StreamInfoTask.DownloadCallback streamCallback = new StreamInfoTask.DownloadCallback() {
        @Override
        public void onResult(ShoutcastInfo info) {
            calls.add(info);
        }

        @Override
        public void onError(String text, int code) {
            calls.add(text + " " + code);
        }
    };

    /** Serves what body gives at path on 127.0.0.1, on a free port. */

    @Before
    public void serveStatusPage() throws Exception {
        // AsyncTask background work now runs on the calling thread, so execute has finished it on
        // return, but results still wait on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = StandInHost.serve(0, "/7.html", () -> page.getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void lookUpStream(String url) {
        new StreamInfoTask(streamCallback).execute(url);
        // Delivers the task's queued callbacks on the main thread; without this, calls stays
        // empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamInfoComesFromTheStreamServersStatusPage() {
        // The six numbers fill the fields in the order the assertion below shows. The title keeps
        // its own comma, so the name takes the rest of the line after the sixth comma.
        page = "<html><head></head><body>3,1,5,32,4,64,Artist - Song, live</body></html>";
        // The server answers only under /7.html, so this passes only if the task reads the status
        // page on that host rather than the /stream URL it was given.
        lookUpStream("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
        assertEquals(1, calls.size());
        ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
        assertEquals("Artist - Song, live", info.getName());
        assertEquals("3 1 5 32 4 64", info.currentListeners + " " + info.online + " " + info.peakListeners + " "
                + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate);
    }

    @Test
    public void aFailedStreamLookupReportsTheUrlThenGivesEmptyInfo() {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        page = "<html><body>This is not a status line</body></html>";
        lookUpStream(url);
        // An unparseable page gives onError with the stream URL and -3, then onResult with the
        // very instance ShoutcastInfo.empty() returns.
        assertEquals(url + " -3", calls.get(0));
        assertSame(ShoutcastInfo.empty(), calls.get(1));

        calls.clear();
        // With the server stopped the connection fails, and that is reported as -1 instead of -3.
        server.stop(0);
        lookUpStream(url);
        assertEquals(url + " -1", calls.get(0));
        assertSame(ShoutcastInfo.empty(), calls.get(1));
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio515521/playlist_0/track01.wav");
        // ShadowMediaMetadataRetriever returns tags only for an equal DataSource, so this one is
        // built from the same descriptor, offset and length as the asset given to the task.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tests");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // calls::add serves as the callback, so the TrackInfo lands in calls.
        new AssetInfoTask(calls::add).execute(asset);
        shadowOf(Looper.getMainLooper()).idle();
        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Tone Maker Tests 2024", info.title + " " + info.artist + " " + info.album + " " + info.year);
    }

    @Test
    public void fileTagsAreReadAndAnUnreadableFileGivesEmptyInfo() {
        // The URL serves only as the key for the shadow's metadata, and only an artist is
        // registered for it.
        String url = "http://127.0.0.1:9/files/song.wav";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Maker");
        new FileInfoTask(calls::add).execute(url);
        String path = "/sdcard/Music/broken.wav";
        // Setting this path as a data source throws, which the task turns into the shared
        // TrackInfo.empty().
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        new FileInfoTask(calls::add).execute(path);
        // One idle delivers both results in the order the tasks ran, so calls.get(0) belongs to
        // the URL and calls.get(1) to the path.
        shadowOf(Looper.getMainLooper()).idle();
        TrackInfo info = (TrackInfo) calls.get(0);
        // Tags that were not registered come back as empty strings, not null, which leaves the
        // empty slots between the bars.
        assertEquals("|Maker||", info.title + "|" + info.artist + "|" + info.album + "|" + info.year);
        assertSame(TrackInfo.empty(), calls.get(1));
    }
}
