/*
 * Covers the Audio515862 podcast screen, whose list is the episodes of an RSS feed fetched from a
 * local server followed by one asset, Show Intro, kept through Audio515862_PlaylistManager and a
 * saved file. The feed field is read on every request, so a test can change it or null it before a
 * relaunch or a refresh. @Before starts the server first and launches the screen after it, because
 * the launch fetches the feed. Each list read lays the recycler out again so its rows exist, and
 * context menus are built directly on the activity.
 */
package com.garmezo.topsongsselenagomez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** The podcast screen: its list comes from the feed through its playlist manager and saved file. */
@RunWith(RobolectricTestRunner.class)
public class Audio515862Test {

    /**
     * Base of each episode's enclosure url; the same path is answered by the file handler.
     */
    private static final String FILES = "http://127.0.0.1:8765/files/";

    /**
     * Served as the feed on every request; null makes the request fail, as the ERROR_EXPANDING
     * status after a refresh shows.
     */
    private String feed = feed(2);
    private HttpServer feedHost;
    private final AppHost host = new AppHost();
    private final AudioService service = host.service(AudioService.class);
    private ActivityController<Audio515862> screen;

    /**
     * feed(2) gives items Episode 1 and Episode 2 with descriptions Part 1 and Part 2 and
     * enclosures FILES + e1.wav and e2.wav, inside a channel titled Show with author Host.
     */
    private static String feed(int episodes) {
        StringBuilder items = new StringBuilder();
        for (int i = 1; i <= episodes; i++) {
            items.append("<item><title>Episode ").append(i).append("</title><description>Part ").append(i)
                    .append("</description><enclosure url=\"").append(FILES).append('e').append(i).append(".wav\"/></item>");
        }
        return "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Show</title>"
                + "<description>Weekly</description><itunes:author>Host</itunes:author>" + items + "</channel></rss>";
    }

    @Before
    public void launch() throws IOException {
        // The lambda reads feed at request time, so later assignments in a test reach the next
        // fetch.
        feedHost = StandInHost.serve(StandInHost.APP_PORT, "/podcast.xml", () -> feed == null ? null : feed.getBytes(StandardCharsets.UTF_8));
        // Every file under /files/ answers 200 with the four bytes RIFF, which is enough for a
        // download to finish.
        feedHost.createContext("/files/", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[] {'R', 'I', 'F', 'F'});
            exchange.close();
        });
        // Launched only after the server is up, because the screen loads the feed as it starts.
        screen = host.launch(Audio515862.class);
    }

    @After
    public void tearDown() {
        host.close();
        if (feedHost != null) {
            feedHost.stop(0);
        }
    }

    private String text(int id) {
        return text(screen.get().getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The track list, laid out on a 480 x 800 screen so that its rows exist. */
    private RecyclerView list() {
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // An exact 480 x 800 measure and layout on each call attach holders for the current data;
        // without a layout, findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private String rowTitle(int position) {
        return text(list().findViewHolderForAdapterPosition(position).itemView, android.R.id.text1);
    }

    /** Picks the entry of that group in a row's context menu, as a long press does. */
    private void contextMenu(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        screen.get().onCreateContextMenu(menu, position);
        // findGroupIndex gives the index of the first entry in that group, and that entry is
        // picked; unlike host.contextMenu, nothing checks that the pick was taken.
        screen.get().onContextItemSelected(menu.getItem(menu.findGroupIndex(group)));
        host.run();
    }

    private View trackInfo(int position) throws InterruptedException {
        // Clears the latest dialog so the wait cannot match the one left from an earlier lookup.
        ShadowDialog.reset();
        contextMenu(position, 6);
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void launchExpandsTheFeedThroughTheManagerAndATapPlaysARow() {
        // Two feed episodes plus the asset make three rows, episodes first, and the manager's
        // status reads SAVED.
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Episode 1|Episode 2|Show Intro", rowTitle(0) + "|" + rowTitle(1) + "|" + rowTitle(2));
        assertEquals(PlaylistStatus.SAVED, Audio515862_PlaylistManager.readStatus(screen.get()));

        // Launch plays the first episode from its enclosure url.
        assertTrue(service.isPlaying());
        assertEquals(FILES + "e1.wav", service.getCurrentItem().uri);
        assertEquals("Episode 1", text(R.id.track_title));
        list().findViewHolderForAdapterPosition(2).itemView.performClick();
        host.run();
        assertEquals("Show Intro", service.getCurrentItem().title);
        assertEquals("Show Intro", text(R.id.track_title));
    }

    @Test
    public void aRestartLoadsTheSavedListAndTheMenuRefreshesItFromTheFeed() {
        // With the feed failing, the relaunched screen still shows three rows, so they come from
        // the saved list, and the current item stays Episode 1.
        feed = null;
        screen = host.relaunch(screen, Audio515862.class);
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Episode 1", service.getCurrentItem().title);

        MenuBuilder menu = new MenuBuilder(screen.get());
        screen.get().onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        // While a refresh runs, the item holds an action view, which is cleared when the refresh
        // ends whether or not it failed; a failed refresh sets ERROR_EXPANDING and keeps the old
        // rows.
        screen.get().onOptionsItemSelected(refresh);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.run();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio515862_PlaylistManager.readStatus(screen.get()));
        assertEquals(3, list().getAdapter().getItemCount());

        // Three episodes make four rows, with Episode 3 just before the asset; the playing item is
        // left alone.
        feed = feed(3);
        screen.get().onOptionsItemSelected(refresh);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.run();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Episode 3", rowTitle(2));
        assertEquals("Episode 1", service.getCurrentItem().title);
    }

    @Test
    public void theControlsDriveThePlayerFromTheEpisodesToTheAsset() {
        // From Episode 1, two nexts reach Show Intro, the last row; prev afterwards goes back to
        // Episode 2.
        host.click(screen.get(), R.id.next);
        host.click(screen.get(), R.id.next);
        assertEquals("Show Intro", service.getCurrentItem().title);
        assertEquals("Show Intro", text(R.id.track_title));
        host.click(screen.get(), R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.play).getVisibility());
        host.click(screen.get(), R.id.play);
        SeekBar seekBar = screen.get().findViewById(R.id.seekbar);
        // A seek to 30000 ms shows 0:30 and reaches the service, and playback goes on.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        assertEquals("0:30 at 30000", text(R.id.time_current) + " at " + service.getCurrentPosition());
        assertTrue(service.isPlaying());
        host.click(screen.get(), R.id.prev);
        assertEquals("Episode 2", service.getCurrentItem().title);

        host.menu(screen.get(), R.id.stop);
        assertTrue(service.isStopped());
        host.menu(screen.get(), R.id.goto_current_track);
        assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() {
        // Repeat takes two clicks, from ONE_TRACK on to ALL_TRACKS, the second showing the
        // repeating_all_songs toast; both modes return after relaunch, and the menu then turns
        // them off.
        host.click(screen.get(), R.id.indicator_shuffle);
        host.click(screen.get(), R.id.indicator_repeat);
        host.click(screen.get(), R.id.indicator_repeat);
        assertEquals(host.app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        screen = host.relaunch(screen, Audio515862.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        host.menu(screen.get(), R.id.shuffle_mode_off);
        host.menu(screen.get(), R.id.repeat_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void shareTellsThePlayingEpisodeOrTheChosenRow() {
        host.menu(screen.get(), R.id.share);
        // The playing episode is shared with its enclosure url, while the asset, picked with group
        // 4 on row 2, is shared by title alone.
        assertEquals("Listening to Episode 1 " + FILES + "e1.wav", shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        contextMenu(2, 4);
        assertEquals("Listening to Show Intro", shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnEpisodeAndOfTheAssetSurvivesRotation() throws Exception {
        // Tags for episode 2's url fill the artist and year lines; the description comes from the
        // feed's Part 2.
        ShadowMediaMetadataRetriever.addMetadata(FILES + "e2.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(FILES + "e2.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        View info = trackInfo(1);
        assertEquals("Episode 2|Host|2024|Part 2", text(info, R.id.title_text) + "|" + text(info, R.id.artist_text) + "|"
                + text(info, R.id.year_text) + "|" + text(info, R.id.description_text));

        // Robolectric prepares a managed dialog only when it creates it; the framework does each time.
        screen.get().removeDialog(2);
        // Removing dialog 2 makes the next lookup build a new dialog instead of reusing the one
        // prepared for the episode.
        info = trackInfo(2);
        assertEquals("Show Intro", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        // The framework shows a managed dialog again after recreation (Robolectric leaves that out).
        screen.recreate();
        host.run();
        // The flag and the three rows survive recreation; showDialog(2) rebuilds the dialog for
        // the last row looked up, Show Intro, with its description.
        assertTrue(screen.get().showingTrackInfo);
        assertEquals(3, list().getAdapter().getItemCount());
        screen.get().showDialog(2);
        View restored = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(restored != info);
        assertEquals("Show Intro|A short tone from the app's assets", text(restored, R.id.title_text) + "|" + text(restored, R.id.description_text));
    }

    @Test
    public void anEpisodeBecomesTheNotificationSoundAfterThePermissionPrompt() throws Exception {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With a rationale due, picking the notification sound (row 1, group 2) first shows the
        // file_save_permission_request prompt, and its positive button sends the request with code
        // 2.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        contextMenu(1, 2);
        View prompt = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(host.app.getString(R.string.file_save_permission_request), text(prompt, android.R.id.message));
        prompt.findViewById(android.R.id.button1).performClick();
        host.run();
        assertEquals(2, shadowOf(screen.get()).getLastRequestedPermission().requestCode);
        // The grant, answered with the same code, lets the sound be set in the background.
        screen.get().onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void anEpisodeIsDownloadedFromItsRowMenu() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Group 12 on Episode 2 downloads its enclosure; the cache keys it by that url, and the
        // wait ends when the cache reports it downloaded.
        assertTrue(host.contextMenu(screen.get(), 1, 12));
        host.runUntil(() -> cache.isDownloaded(FILES + "e2.wav"));
    }
}
