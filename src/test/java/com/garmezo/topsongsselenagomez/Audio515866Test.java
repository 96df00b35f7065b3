/*
 * Robolectric tests that launch the Audio515866 screen through AppHost and check its track list,
 * player controls, menus, context-menu actions and dialogs against the AudioService and
 * AudioCacheService it binds. JUnit builds a new instance for every test, so each test gets its
 * own host, service and launched screen from the field initialisers. The private helpers turn view
 * ids, menu ids and row/group pairs into clicks through the host. host.run and host.runUntil let
 * queued and background work finish before anything is asserted. Tests that need HTTP answers
 * start a server with StandInHost.serve and keep it in statusPage so the @After method stops it.
 */
package com.garmezo.topsongsselenagomez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class Audio515866Test {

    /**
     * URL of the "Remote Song" row: sharing that row appends it, and a download of that row is
     * checked under it.
     */
    private static final String SONG = "http://127.0.0.1:8765/files/song.wav";
    /**
     * URL of the "Live Radio" row: the cache marks it STREAMING, and an unparsable status page
     * leaves it in lastBadUrl.
     */
    private static final String STREAM = "http://127.0.0.1:8765/stream";

    private final AppHost host = new AppHost();
    private final AudioService service = host.service(AudioService.class);
    /**
     * Not final, because the rotation-free restart test replaces it with the controller
     * host.relaunch returns, so the helpers then reach the new activity.
     */
    private ActivityController<Audio515866> screen = host.launch(Audio515866.class);
    private HttpServer statusPage;
    /**
     * The status server's supplier reads this field on every request, so reassigning it changes
     * the next lookup's answer. The assertions below expect it to show as 3 listeners (4 unique),
     * a peak of 5, a maximum of 32, 64 kbps and the song "Live Song 2".
     */
    private String status = "<html><body>3,1,5,32,4,64,Live Song 2</body></html>";

    @After
    public void stopStandIn() {
        host.close();
        // Only the tests that serve pages set statusPage, so it is null in the others.
        if (statusPage != null) {
            // A delay of 0 closes the listener at once, which frees the fixed port for the next
            // test that serves on it.
            statusPage.stop(0);
        }
    }

    /**
     * The generic return lets a caller assign the view straight to SeekBar or another type without
     * a cast. It always looks in the activity the current controller holds.
     */
    private <T extends View> T view(int id) {
        return screen.get().findViewById(id);
    }

    private String shown(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        // A dialog's views are reached through its window's decor view.
        return text(dialog.getWindow().getDecorView(), id);
    }

    private void click(int id) {
        host.click(screen.get(), id);
    }

    private void menu(int id) {
        host.menu(screen.get(), id);
    }

    private void contextMenu(int position, int group) {
        // Fails the test at once if the host reports that the context item was not handled.
        assertTrue(host.contextMenu(screen.get(), position, group));
    }

    /** Asks for a row's track info and waits for the info dialog. */
    private Dialog trackInfo(int position) throws InterruptedException {
        // Robolectric prepares a managed dialog only when it creates it (the framework prepares it
        // on every show), so the info dialog of a former lookup goes first.
        screen.get().removeDialog(2);
        // Context group 6 on the row starts the info lookup.
        contextMenu(position, 6);
        // The progress dialog (id 3) can be the latest one while the lookup runs, so the wait
        // lasts until the latest dialog carries title_text.
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void launchListsTheTracksAndATapPlaysARow() throws Exception {
        assertEquals("More Songs", screen.get().getTitle().toString());
        // The adapter holds three rows; the asserts below place Acoustic Song at 0, Remote Song at
        // 1 and Live Radio at 2.
        assertEquals(3, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Live Radio", text(host.row(screen.get(), 2), android.R.id.text1));
        assertNull(shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh));
        // With nothing tapped yet, the service's current item is the first row.
        assertEquals("Acoustic Song", service.getCurrentItem().title);

        host.row(screen.get(), 2).performClick();
        // The tap's playback work is queued, so it is drained before the state is read.
        host.run();
        assertTrue(service.isStreaming());
        assertEquals("Live Radio", shown(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        // Opened again from the launcher, the screen leaves the stream playing.
        host.launch(Audio515866.class);
        assertTrue(service.isStreaming());

        // Each start binds the cache, whose sync task marks the track on the air.
        screen.stop().start();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The sync task runs in the background, hence a wait rather than a single check.
        host.runUntil(() -> cache.getItem(STREAM).state == CacheItem.CacheState.STREAMING);
    }

    @Test
    public void theControlsDriveThePlayerThroughTheStream() {
        click(R.id.next);
        // Two "next" presses from row 0 pass Remote Song and land on Live Radio, the stream.
        click(R.id.next);
        assertTrue(service.isStreaming());
        click(R.id.pause);
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isStreaming());
        // One step back from the stream gives row 1, Remote Song.
        click(R.id.prev);
        assertEquals("Remote Song", shown(R.id.track_title));
        SeekBar seekBar = view(R.id.seekbar);
        // Calling the listener with fromUser true acts like a drag; 30000 ms is shown as "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", shown(R.id.time_current));
        menu(R.id.stop);
        assertTrue(service.isStopped());
        // Once stopped, the title view is cleared.
        assertEquals("", shown(R.id.track_title));
        menu(R.id.goto_current_track);
        // With nothing current, the goto item only shows a toast.
        assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() {
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        // Two taps on the repeat indicator, starting from the service's initial mode, lead to
        // ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // The service instance is kept while the screen is rebuilt, so the modes are read from it
        // again afterwards.
        screen = host.relaunch(screen, Audio515866.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void shareAddsTheRemoteSongsUrl() {
        host.row(screen.get(), 1).performClick();
        host.run();
        menu(R.id.share);
        // A remote song's share text ends with its URL.
        assertEquals("Listening to Remote Song " + SONG, shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Group 4 on the stream row shares too, and its text carries no URL.
        contextMenu(2, 4);
        assertEquals("Listening to Live Radio", shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfTheAssetAndTheRemoteSong() throws Exception {
        Dialog info = trackInfo(0);
        assertEquals("Acoustic Song", text(info, R.id.title_text));
        // The packaged track has no artist, so the artist line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertNull(shadowOf(screen.get()).getDialogById(3)); // the progress dialog went

        // Shadow metadata is keyed by the data source, so only a retriever pointed at SONG gets
        // these tags.
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Maker");
        info = trackInfo(1);
        assertEquals("Tagged Title", text(info, R.id.title_text));
        assertEquals("Maker", text(info, R.id.artist_text));
        assertNull(shadowOf(screen.get()).getDialogById(3));
    }

    @Test
    public void streamInfoComesFromTheStatusPageAndSurvivesRotation() throws Exception {
        statusPage = StandInHost.serve(StandInHost.APP_PORT, "/7.html", () -> status.getBytes(StandardCharsets.UTF_8));
        Dialog info = trackInfo(2);
        // The title view joins the stream name and the current song with a blank line, built from
        // the platform line separator.
        String nl = System.lineSeparator();
        assertEquals("Live Radio" + nl + nl + "Live Song 2", text(info, R.id.title_text));
        String shoutcast = "Stream is online" + nl + "Listeners: 3 (4 unique)" + nl + "Peak listeners: 5" + nl
                + "Max listeners: 32" + nl + "Bitrate: 64 kbps";
        assertEquals(shoutcast, text(info, R.id.shoutcast_text));
        assertNull(shadowOf(screen.get()).getDialogById(3));

        // The framework shows a managed dialog again after recreation (Robolectric leaves that out).
        screen.recreate();
        host.run();
        assertTrue(screen.get().showingTrackInfo);
        // Showing dialog 2 by hand does what the framework does after recreation; the restored
        // dialog must still hold the parsed status.
        screen.get().showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertEquals(shoutcast, text(restored, R.id.shoutcast_text));

        // A status page that does not parse marks the stream: its info then shows without a lookup.
        status = "<html><body>no status</body></html>";
        info = trackInfo(2);
        assertEquals("Live Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The failed parse leaves the stream's URL in lastBadUrl.
        assertEquals(STREAM, screen.get().lastBadUrl);
        status = "<html><body>3,1,5,32,4,64,Live Song 2</body></html>";
        // With a good page again, the marked stream still shows only its name.
        assertEquals("Live Radio", text(trackInfo(2), R.id.title_text));
    }

    @Test
    public void setAsAlarmAsksForBothPermissionsThenSetsTheSound() throws Exception {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // With WRITE_SETTINGS refused, the first dialog asks for that access.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // This makes the storage request show its explanation dialog before the system prompt.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        contextMenu(0, 3);
        assertEquals(host.app.getString(R.string.write_settings_permission_request), dialogMessageAndOk());
        Intent settings = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen.get()).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(host.app.getString(R.string.file_save_permission_request), dialogMessageAndOk());
        // The OK on the storage explanation requests the permission with code 3, which is answered
        // by hand below.
        assertEquals(3, shadowOf(screen.get()).getLastRequestedPermission().requestCode);
        screen.get().onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The alarm sound is set in the background, so the test waits for a default alarm URI to
        // appear.
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage granted, group 1 on the stream row stops at a toast saying a live stream
        // can't be set as the ringtone.
        contextMenu(2, 1);
        assertEquals(host.app.getString(R.string.unable_to_set_live_stream, host.app.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }

    /** The latest dialog's message, after its OK button is pressed. */
    private String dialogMessageAndOk() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // android.R.id.button1 is the positive button.
        dialog.findViewById(android.R.id.button1).performClick();
        host.run();
        // The dialog reference is kept, so the message can still be read after OK has run.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void downloadAndPlayPlaysTheRowOnceTheFileIsIn() throws Exception {
        // Any path under /files/ gets 20000 zero bytes, which is enough for the row's file to
        // count as downloaded.
        statusPage = StandInHost.serve(StandInHost.APP_PORT, "/files/", () -> new byte[20000]);
        // Group 11 on row 1 downloads Remote Song and then plays it.
        assertTrue(host.contextMenu(screen.get(), 1, 11));
        host.runUntil(() -> service.isPlaying() && "Remote Song".equals(service.getCurrentItem().title));
        assertTrue(host.service(AudioCacheService.class).isDownloaded(SONG));
    }
}
