/*
 * Drives the Audio515521 screen through an AppHost: its four-row list, the player controls, the
 * options and row context menus, shared text, track info across recreation, sounds gated by the
 * write-settings and storage permissions, and the download cache. JUnit builds a new instance for
 * each test, so the host, its AudioService and AudioCacheService and the launched screen are fresh
 * every time. The screen is already up and playing its first row before a test body runs. Tests
 * that fetch a file start an HttpServer in files, and closeHost shuts both host and server down
 * after each test.
 */
package com.garmezo.topsongsselenagomez;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio515521Test {

    /**
     * Row 2's remote url: the cache keys that row by it, and share appends it; the download tests
     * answer requests under /files/ so that fetching it succeeds.
     */
    private static final String SONG = "http://127.0.0.1:8765/files/song.wav";
    /**
     * Body of the served file, 30000 bytes, compared in full with what lands in the cache.
     */
    private static final byte[] TRACK = new byte[30000];

    /**
     * Field initializers run in order, so the services are fetched from the host before the screen
     * below is launched.
     */
    private final AppHost host = new AppHost();
    private final AudioService service = host.service(AudioService.class);
    private final AudioCacheService cache = host.service(AudioCacheService.class);
    private ActivityController<Audio515521> screen = host.launch(Audio515521.class);
    /**
     * Held by the slow file handler in the cancel test; counted down by that test or in closeHost,
     * so a handler still waiting is freed.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Null unless a test starts a file server; closeHost stops it only when it is set.
     */
    private HttpServer files;

    /**
     * The result type is inferred at the call site, so assigning the view to the wrong class fails
     * with a ClassCastException there.
     */
    private <T extends View> T view(int id) {
        return screen.get().findViewById(id);
    }

    private void click(int id) {
        host.click(screen.get(), id);
    }

    private void menu(int id) {
        host.menu(screen.get(), id);
    }

    private View row(int position) {
        return host.row(screen.get(), position);
    }

    /**
     * Returns the host's answer for picking the entry of the given menu group on that row; the
     * tests assert false where the row offers or takes no such action.
     */
    private boolean contextMenu(int position, int group) {
        return host.contextMenu(screen.get(), position, group);
    }

    @After
    public void closeHost() {
        host.close();
        // Frees a file handler still blocked on release before its server is stopped.
        release.countDown();
        if (files != null) {
            files.stop(0);
        }
    }

    private String sharedText() {
        // Each call takes the next started activity off the app's queue, so two shares in a row
        // need two calls, in that order.
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void launchListsTheTracksAndPlaysTheFirst() {
        RecyclerView list = view(R.id.recycler);
        // Four rows; the remote song sits at position 2.
        assertEquals(4, list.getAdapter().getItemCount());
        View row = row(2);
        assertEquals("Downloaded Song", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Top Songs", screen.get().getTitle().toString());

        assertTrue(service.isPlaying());
        assertEquals("Morning Song", ((TextView) view(R.id.track_title)).getText().toString());
        // Duration is shown as m:ss and also sets the seek bar's range: a 60000 ms track shows
        // 1:00 and a max of 60000.
        assertEquals("1:00", ((TextView) view(R.id.time_total)).getText().toString());
        assertEquals(60000, ((SeekBar) view(R.id.seekbar)).getMax());
        // While a track plays only pause is visible; the two buttons swap with the player's state.
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());

        // No row (a negative position) or a row past the list is ignored.
        screen.get().onItemClick(-1);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        screen.get().onCreateContextMenu(menu, 9);
        assertEquals(0, menu.size());
        row.performClick();
        // The tap's work is posted, so the queue is run before the service and the title are
        // checked.
        host.run();
        assertEquals("Downloaded Song", service.getCurrentItem().title);
        assertEquals("Downloaded Song", ((TextView) view(R.id.track_title)).getText().toString());

        // Opened again from the launcher, the screen leaves the playing track alone.
        host.launch(Audio515521.class);
        assertEquals("Downloaded Song", service.getCurrentItem().title);
    }

    @Test
    public void theControlsDriveThePlayer() {
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        // next and prev follow the list order: Morning Song at 0, Evening Song at 1.
        click(R.id.next);
        assertEquals("Evening Song", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Morning Song", service.getCurrentItem().title);

        SeekBar seekBar = view(R.id.seekbar);
        // The listener is called as a user drag (fromUser true) to 30000 ms, which the screen
        // turns into a seek; the time label then reads 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", ((TextView) view(R.id.time_current)).getText().toString());

        menu(R.id.stop);
        // Stop clears the current item, so the title goes empty and going to the current track
        // only shows the no_current_track toast.
        assertTrue(service.isStopped());
        assertEquals("", ((TextView) view(R.id.track_title)).getText().toString());
        menu(R.id.goto_current_track);
        assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() {
        // Each indicator click steps one mode: shuffle turns on with a toast, repeat's first click
        // gives ONE_TRACK, and the menu can jump straight to ALL_TRACKS.
        click(R.id.indicator_shuffle);
        assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // relaunch returns a new controller and it must replace screen, because view, click and
        // menu all go through screen.get(); the modes come back as the first screen left them.
        screen = host.relaunch(screen, Audio515521.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void shareTellsWhatIsPlayingOrTheChosenRow() {
        // The playing asset is shared by title alone; the remote row at position 2, shared through
        // menu group 4, gets its url appended: "Listening to " + title + " " + SONG.
        menu(R.id.share);
        assertEquals("Listening to Morning Song", sharedText());
        assertTrue(contextMenu(2, 4));
        assertEquals("Listening to Downloaded Song http://127.0.0.1:8765/files/song.wav", sharedText());
    }

    @Test
    public void trackInfoOfAnAssetSurvivesRotation() throws Exception {
        // Menu group 6 opens the track info dialog, which fills in later, so the wait checks both
        // that a dialog exists and that its title view is there.
        assertTrue(contextMenu(1, 6));
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Evening Song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Another short tone from the app's assets", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // No artist comes with this asset, so its line is hidden rather than left blank.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        // The framework shows a managed dialog again after recreation (Robolectric leaves that out):
        // the recreated screen must hold what it shows.
        screen.recreate();
        host.run();
        // showingTrackInfo survives recreation; showDialog(2) then builds a new dialog object from
        // what the new screen holds.
        assertTrue(screen.get().showingTrackInfo);
        screen.get().showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored != info);
        assertEquals("Evening Song", ((TextView) restored.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void ringtoneAsksForBothPermissionsThenSetsTheSound() throws Exception {
        // Media inserts go to this provider, registered under the MediaStore authority, so setting
        // a sound has somewhere to write.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // With write-settings refused, the ringtone entry (row 0, group 1) opens a prompt whose
        // positive button starts the system's write-settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertTrue(contextMenu(0, 1));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        host.run();
        Intent settings = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Coming back with the op allowed, the screen moves on to request storage; denying that
        // request (code 1) leaves the ringtone unset.
        shadowOf(screen.get()).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertNotNull(shadowOf(screen.get()).getLastRequestedPermission());
        screen.get().onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_DENIED});
        host.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(contextMenu(0, 1));
        // With storage granted but not mounted, the attempt stops at a toast; once it is mounted,
        // the ringtone and the alarm (row 1, group 3) are set in the background, hence the wait
        // for both uris.
        assertEquals(host.app.getString(R.string.unable_to_set_no_external_storage, host.app.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(contextMenu(0, 1));
        assertTrue(contextMenu(1, 3));
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null
                && RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);

        // Row 3 is a live stream, which cannot become the notification sound (group 2); only a
        // toast comes back.
        assertTrue(contextMenu(3, 2));
        assertEquals(host.app.getString(R.string.unable_to_set_live_stream, host.app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRowMenuPlaysPausesRewindsAndStops() {
        // Group 14 plays the row. Asked again for the row already playing, it returns false. So
        // does pausing row 0, which isn't current, and group 12 on row 1, an asset.
        assertTrue(contextMenu(1, 14));
        assertEquals("Evening Song", service.getCurrentItem().title);
        assertFalse(contextMenu(1, 14));
        assertFalse(contextMenu(0, 16));
        assertFalse(contextMenu(1, 12));

        assertTrue(contextMenu(1, 16));
        assertTrue(service.isPaused());
        service.seekTo(30000);
        // The cache keeps a value per asset name, here set to the same 30000 as the player
        // position; rewind (group 18) returns both to 0, and group 17 stops.
        cache.setValue("track02.wav", 30000);
        assertTrue(contextMenu(1, 18));
        assertEquals(0, service.getCurrentPosition());
        assertEquals(0, cache.getItem("track02.wav").value);
        assertTrue(contextMenu(1, 17));
        assertTrue(service.isStopped());
    }

    @Test
    public void aRowIsDownloadedIntoTheCacheThenDeleted() throws Exception {
        // Every request under /files/ returns TRACK; group 12 on row 2 starts the download, which
        // finishes off the test thread, so the test waits for DOWNLOADED.
        files = StandInHost.serve(StandInHost.APP_PORT, "/files/", () -> TRACK);
        assertTrue(contextMenu(2, 12));
        host.runUntil(() -> cache.getItem(SONG).state == CacheItem.CacheState.DOWNLOADED);
        File file = new File(cache.getPath(SONG));
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));

        // Group 19 deletes the cached copy, and the file on disk goes with it.
        assertTrue(contextMenu(2, 19));
        host.runUntil(() -> !cache.isDownloaded(SONG));
        assertFalse(file.exists());
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() throws Exception {
        // The handler holds its response until release is counted down (at most 10 seconds),
        // keeping the download in DOWNLOADING long enough for group 13 to cancel it.
        files = StandInHost.serve(StandInHost.APP_PORT, "/files/", () -> {
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the server thread can still see it.
                Thread.currentThread().interrupt();
            }
            return TRACK;
        });
        assertTrue(contextMenu(2, 12));
        host.runUntil(() -> cache.getItem(SONG).state == CacheItem.CacheState.DOWNLOADING);
        assertTrue(contextMenu(2, 13));
        // Released only after the cancel, so the late bytes arrive for a download that is already
        // cancelled and must leave no file.
        release.countDown();
        host.runUntil(() -> cache.getItem(SONG).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(cache.getPath(SONG)).exists());
        assertFalse(cache.isDownloaded(SONG));
    }
}
