/*
 * Covers the Audio515853 screen, whose two rows are an asset jingle at 0 and a live stream at 1,
 * over a fresh AppHost and AudioService per test. Track info for the stream is read from a status
 * page that server answers. tearDown stops that server, takes the screen through pause, stop and
 * destroy, and then closes the host. Helpers wrap the host's row, click and context-menu calls,
 * and contextMenu asserts that each pick was taken.
 */
package com.garmezo.topsongsselenagomez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.view.menu.MenuBuilder;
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
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** Audio515853 on its own data: an asset track and a live stream, whose status page is served here. */
@RunWith(RobolectricTestRunner.class)
public class Audio515853Test {

    /**
     * The stream's url; after a failed status fetch the screen keeps it as lastBadUrl.
     */
    private static final String STREAM = "http://127.0.0.1:8765/stream";

    private final AppHost host = new AppHost();
    private final AudioService service = host.service(AudioService.class);
    private ActivityController<Audio515853> screen = host.launch(Audio515853.class);
    private HttpServer server;

    @After
    public void tearDown() {
        // Only the status-page test starts a server; the others leave it null.
        if (server != null) {
            server.stop(0);
        }
        screen.pause().stop().destroy();
        host.close();
    }

    private <T extends View> T view(int id) {
        return screen.get().findViewById(id);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private View row(int position) {
        return host.row(screen.get(), position);
    }

    private void contextMenu(int position, int group) {
        assertTrue(host.contextMenu(screen.get(), position, group));
    }

    private Dialog trackInfo(int position) throws Exception {
        contextMenu(position, 6);
        // Waits until the dialog is showing and filled in, since the info is looked up after the
        // menu pick returns.
        host.runUntil(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Robolectric prepares a managed dialog only when it creates it: each lookup here runs on a fresh (rotated) screen. */
    private void closeAndRotate(Dialog shown) {
        shown.findViewById(android.R.id.button1).performClick();
        // Each lookup then runs on a new activity, so whatever must carry over, such as
        // lastBadUrl, has to survive recreation.
        screen.recreate();
        host.run();
    }

    @Test
    public void theListComesFromTheArraysAndTheControlsPlayTheStream() {
        // Two rows, and no refresh entry in the options menu, since this list comes from the
        // arrays and not from a feed.
        assertEquals(2, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        MenuBuilder options = new MenuBuilder(screen.get());
        screen.get().onCreateOptionsMenu(options);
        assertNull(options.findItem(R.id.refresh));
        assertEquals("Studio Jingle", text(view(R.id.track_title)));

        // Tapping the stream row starts streaming and shows its title.
        row(1).performClick();
        host.run();
        assertTrue(service.isStreaming());
        assertEquals("Live Radio", text(view(R.id.track_title)));
        // Opened again from the launcher, the screen leaves the stream playing.
        host.launch(Audio515853.class);
        assertTrue(service.isStreaming());
        host.click(screen.get(), R.id.pause);
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        host.click(screen.get(), R.id.play);
        assertTrue(service.isStreaming());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        // prev from the stream returns to Studio Jingle, which can seek: the 30000 ms drag lands
        // in the service.
        host.click(screen.get(), R.id.prev);
        SeekBar seekBar = view(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("Studio Jingle", service.getCurrentItem().title);
        host.click(screen.get(), R.id.next);
        assertEquals("Live Radio", service.getCurrentItem().title);
        host.menu(screen.get(), R.id.stop);
        assertTrue(service.isStopped());
        host.menu(screen.get(), R.id.goto_current_track);
        assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void modesChosenFromTheMenuAreKeptAcrossRestarts() {
        // Modes set from the menu come back after relaunch, and the indicators step on from there:
        // ONE_TRACK goes to ALL_TRACKS with the repeating_all_songs toast, and shuffle goes back
        // to SEQUENTIAL.
        host.menu(screen.get(), R.id.shuffle_mode_on);
        host.menu(screen.get(), R.id.repeat_mode_single);
        screen = host.relaunch(screen, Audio515853.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        host.click(screen.get(), R.id.indicator_repeat);
        assertEquals(host.app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        host.click(screen.get(), R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void shareTellsWhatIsPlayingOrTheChosenRow() {
        host.menu(screen.get(), R.id.share);
        // Neither share carries a url here: the asset through the menu and the stream through row
        // 1's group 4 both give "Listening to " plus the title.
        assertEquals("Listening to Studio Jingle", shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        contextMenu(1, 4);
        assertEquals("Listening to Live Radio", shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void streamInfoComesFromItsStatusPageAndSurvivesRotation() throws Exception {
        // Comma-separated status whose numbers come out as the asserted text shows: 3 listeners
        // with 4 unique, peak 5, max 32, bitrate 64; the last field is the song, shown after the
        // item title and a blank line.
        String status = "<html><body>3,1,5,32,4,64,Live Song 2</body></html>";
        AtomicReference<String> page = new AtomicReference<>(status);
        // Counts requests, so the test can show which lookups reached the server.
        AtomicInteger asked = new AtomicInteger();
        server = StandInHost.serve(StandInHost.APP_PORT, "/7.html", () -> {
            asked.incrementAndGet();
            // A null page makes the request fail, which is how the bad url is produced.
            return page.get() != null ? page.get().getBytes(StandardCharsets.UTF_8) : null;
        });
        Dialog info = trackInfo(1);
        assertEquals("Live Radio\n\nLive Song 2", text(info.findViewById(R.id.title_text)));
        assertEquals("Stream is online\nListeners: 3 (4 unique)\nPeak listeners: 5\nMax listeners: 32\nBitrate: 64 kbps",
                text(info.findViewById(R.id.shoutcast_text)));

        // The restored dialog is rebuilt from saved state without a new request, as the final
        // count shows.
        screen.recreate();
        host.run();
        screen.get().showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored != info);
        assertEquals("Live Radio\n\nLive Song 2", text(restored.findViewById(R.id.title_text)));

        // A status page that fails marks the url, kept across rotation: later lookups show the item alone, unasked.
        closeAndRotate(restored);
        page.set(null);
        info = trackInfo(1);
        // With the page failing, the dialog shows only the item's title.
        assertEquals("Live Radio", text(info.findViewById(R.id.title_text)));
        closeAndRotate(info);
        assertEquals(STREAM, screen.get().lastBadUrl);
        page.set(status);
        // The page works again, but the url is still marked bad, so the status view stays hidden
        // and no request is sent.
        info = trackInfo(1);
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // Two requests in all, from the first lookup and the failing one; neither the restored
        // dialog nor the last lookup asked.
        assertEquals(2, asked.get());
    }

    @Test
    public void assetInfoWithoutTagsShowsTheItemAlone() throws Exception {
        // An asset with no tags shows its title and description, with the artist line hidden.
        Dialog info = trackInfo(0);
        assertEquals("Studio Jingle", text(info.findViewById(R.id.title_text)));
        assertEquals("A short tone from the app's assets", text(info.findViewById(R.id.description_text)));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void soundsAskForPermissionsAndRefuseTheStream() throws Exception {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        String op = AppOpsManager.OPSTR_WRITE_SETTINGS;
        // With write-settings refused, picking the alarm (row 0, group 3) opens a prompt, and its
        // negative button starts no settings screen.
        shadowOf(appOps).setMode(op, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(0, 3);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        host.run();
        assertNull(shadowOf(host.app).getNextStartedActivity());

        // With settings writable, the alarm (menu group 3) waits for the storage permission only.
        shadowOf(appOps).setMode(op, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        contextMenu(0, 3);
        // The storage request carries code 3; the grant is answered with that same code, and the
        // alarm is then set in the background.
        assertEquals(3, shadowOf(screen.get()).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.get().onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);

        // The stream at row 1 is refused as a ringtone with a toast; the asset at row 0 becomes
        // the notification sound (group 2) without another prompt, since storage is already
        // granted.
        contextMenu(1, 1);
        assertEquals(host.app.getString(R.string.unable_to_set_live_stream, host.app.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        contextMenu(0, 2);
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }
}
