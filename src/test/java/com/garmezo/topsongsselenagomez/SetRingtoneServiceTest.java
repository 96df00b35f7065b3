/*
 * Runs SetRingtoneService against a content provider registered for the MediaStore authority and a
 * local HttpServer, and checks that a track is copied into the matching public directory, inserted
 * as a media row and made the default for its ringtone type. AsyncTask work runs inline on the
 * calling thread so the copy finishes inside startCommand, and the main looper is idled to deliver
 * the RINGTONE_SET or ERROR broadcast. Each call builds a fresh service and reports whether it
 * stopped itself, which the tests expect after success and failure alike.
 */
package com.garmezo.topsongsselenagomez;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String SERVICE = "com.garmezo.topsongsselenagomez.SetRingtoneService.";
    /**
     * Body served for the remote track; the copy must match these bytes exactly.
     */
    private static final byte[] REMOTE_SOUND = {'R', 'I', 'F', 'F', 1, 2, 3};

    /** The media store: keeps the rows inserted and answers their MIME type. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Inserted rows in order; a row's id is its 1-based position in this list.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The first insert gets id 1, the second id 2, so an id maps straight back to its row.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // An id n reads rows[n - 1]; an id with no row throws.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deleting, querying and updating change nothing and return no rows.
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private MediaProvider media;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Runs AsyncTask work at once on the calling thread so it completes inside startCommand.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix, so the list holds just "RINGTONE_SET" or "ERROR" in arrival
                // order.
                broadcasts.add(intent.getAction().substring(SERVICE.length()));
            }
        }, filter);
        // Port 0 lets the system pick a free port; the test URLs read it back from the server
        // address.
        server = StandInHost.serve(0, "/files/remote.wav", () -> REMOTE_SOUND);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Starts the service as the screens do and returns whether it stopped itself. */
    private boolean setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SERVICE + "AUDIO_ITEM", item)
                .putExtra(SERVICE + "AUDIO_FOLDER", folder)
                .putExtra(SERVICE + "RINGTONE_TYPE", type);
        // One create and one start command with flags 0 and start id 1.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(service).isStoppedBySelf();
    }

    private static byte[] asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void eachTypeIsCopiedRegisteredAndMadeTheDefault() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/remote.wav";
        // Each case holds type, track, folder, public directory, media flag column and expected
        // bytes; the asset path is the folder joined with the uri, e.g. "Audio515521/playlist_0"
        // and "track01.wav", or the uri alone when the folder is empty, and a URL track has a null
        // folder.
        Object[][] cases = {
                {RingtoneManager.TYPE_RINGTONE, new AudioItem("track01.wav", "First", "", AudioItem.Source.ASSET),
                        "Audio515521/playlist_0", Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                        asset("Audio515521/playlist_0/track01.wav")},
                {RingtoneManager.TYPE_NOTIFICATION, new AudioItem(url, "Remote", "", AudioItem.Source.URL),
                        null, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, REMOTE_SOUND},
                {RingtoneManager.TYPE_ALARM, new AudioItem("Audio515862/playlist_3/track01.wav", "Third", "", AudioItem.Source.ASSET),
                        "", Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM,
                        asset("Audio515862/playlist_3/track01.wav")}};
        for (Object[] c : cases) {
            int type = (Integer) c[0];
            AudioItem item = (AudioItem) c[1];
            assertTrue(setSound(item, (String) c[2], type));
            // The copy is named by the uri text after the last slash, so
            // "Audio515862/playlist_3/track01.wav" gives "track01.wav"; with no slash, lastIndexOf
            // is -1 and the whole uri is used.
            File copy = new File(Environment.getExternalStoragePublicDirectory((String) c[3]),
                    item.uri.substring(item.uri.lastIndexOf('/') + 1));
            assertArrayEquals((byte[]) c[5], Files.readAllBytes(copy.toPath()));
            // Each case adds one row, so the newest row belongs to this case.
            ContentValues row = media.rows.get(media.rows.size() - 1);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(item.title, row.getAsString(MediaStore.MediaColumns.TITLE));
            assertTrue(row.getAsBoolean((String) c[4]));
            // The default URI for the type must end in the id of the row just inserted, e.g. 3
            // after the third case.
            assertEquals(media.rows.size(), ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, type)));
            // Taking from the front consumes exactly one broadcast per case.
            assertEquals("RINGTONE_SET", broadcasts.remove(0));
        }
    }

    @Test
    public void aTrackThatCannotBeCopiedGivesAnError() {
        // Nothing is served at this path, unlike /files/remote.wav.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/missing.wav";
        // One asset that does not exist in the folder and one URL that the server does not answer
        // with a file.
        AudioItem[] items = {new AudioItem("missing.wav", "Missing", "", AudioItem.Source.ASSET),
                new AudioItem(url, "Gone", "", AudioItem.Source.URL)};
        for (AudioItem item : items) {
            assertTrue(setSound(item, "Audio515521/playlist_0", RingtoneManager.TYPE_RINGTONE));
            assertEquals("ERROR", broadcasts.remove(0));
            // A failed copy leaves no file behind in the ringtone directory.
            assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "missing.wav").exists());
        }
        // Neither failure inserts a media row or sets a default ringtone.
        assertTrue(media.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
