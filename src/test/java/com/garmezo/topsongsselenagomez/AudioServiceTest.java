/*
 * Drives AudioService through its start-command intents under Robolectric and checks the player
 * state, the local broadcasts and the shadow MediaPlayer instances it creates. Setup gives every
 * media source a 5000 ms duration, records each created ShadowMediaPlayer in order, and listens
 * for the service's five broadcast actions. Each action is delivered by calling onStartCommand
 * directly and then idling the main looper, so the preparation, completion and broadcast work
 * posted there runs before the assertions. The tests act on the service instance held by its
 * binder, which is given a playlist built from the Audio515521 resource arrays.
 */
package com.garmezo.topsongsselenagomez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Shared prefix of every action, extra and broadcast name the service uses; a wrong value
     * makes each send, extra lookup and filter miss without any error.
     */
    private static final String P = "com.garmezo.topsongsselenagomez.";
    /**
     * Data source that the unplayable-track test registers an IOException for, so that setting it
     * on a player fails.
     */
    private static final String URL = "http://127.0.0.1:8765/files/song.wav";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every intent the receiver got, in arrival order; last() and the check on error order both
     * read it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One shadow per MediaPlayer the service creates, in creation order, so players.size() counts
     * how often a track was freshly prepared and player() is the newest one.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bind() {
        // Every source reports a 5000 ms duration and no preparation delay, which is the duration
        // getDuration() returns once a track is prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        IntentFilter filter = new IntentFilter();
        // The category lets broadcasts that carry CATEGORY_DEFAULT still match; intents with no
        // category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // PLAYER_TYPE 0 is echoed in the STATE_CHANGED broadcast, as the first test checks.
        Intent start = new Intent(P + "audio.action.START", null, context, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // The tests use the instance the binder holds, not the one built on the line above.
        service = (AudioService) ((ServiceBinder) created.onBind(start)).serviceRef.get();
        playlist = screenPlaylist();
        // With a playlist already set, a play action can choose a track by index without any
        // loading step.
        service.setPlaylist(playlist);
    }

    private Playlist screenPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Audio515521/playlist_0";
        builder.playlistId = P + "Audio515521";
        return builder.withResources(context, R.array.Audio515521_track_files, R.array.Audio515521_track_titles,
                R.array.Audio515521_track_descriptions, R.array.Audio515521_track_types).build();
    }

    private void send(String action) {
        send(new Intent(action, null, context, AudioService.class));
    }

    private void send(Intent intent) {
        // Flags 0 and start id 1 are used for every command; the idle afterwards runs what the
        // command posted to the main looper.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private static void idle() {
        // The paused main looper runs queued work only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        send(new Intent(service.getPlayAction(), null, context, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index));
    }

    private ShadowMediaPlayer player() {
        // Throws if no player has been created yet, so call it only after a play.
        return players.get(players.size() - 1);
    }

    private Intent last(String action) {
        // Keeps the latest intent with the action by scanning the whole list, or returns null if
        // none arrived.
        Intent found = null;
        for (Intent intent : broadcasts) {
            found = intent.getAction().equals(P + "broadcast." + action) ? intent : found;
        }
        return found;
    }

    private void assertPlaying(int index) {
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(index, playlist.getCurrentIndex());
        // assertSame checks that the service plays the very item object held by the playlist, not
        // an equal copy.
        assertSame(playlist.getItem(index), service.getCurrentItem());
    }

    @Test
    public void playStartsTheTrackInTheForeground() {
        // No idle here, so preparation has not run yet and the Preparing state can be observed.
        service.onStartCommand(new Intent(service.getPlayAction(), null, context, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 0), 0, 1);
        // A seek asked for while the track is not prepared yet is applied once it is.
        assertEquals(AudioService.PlayerState.Preparing, service.getPlayerState());
        // -1 is the duration reported before the track is prepared.
        assertEquals(-1, service.getDuration());
        service.seekTo(1500);
        // Idling completes preparation; the stored 1500 ms seek is applied at that point.
        idle();

        assertPlaying(0);
        // The 100 ms tolerance allows for the position moving on after the seek.
        assertEquals(1500, service.getCurrentPosition(), 100);
        assertEquals(5000, service.getDuration());
        assertEquals("Playing", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        assertEquals(0, last("STATE_CHANGED").getIntExtra(P + "extra.PLAYER_TYPE", -1));
        assertEquals("Morning Song", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals(1500, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
        assertTrue(player().isReallyPlaying());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Morning Song", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's tap intent opens the class named by the playlist id and marks that it
        // came from the notification.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + "Audio515521", tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseThenPlayResumesUnlessTheScreenAsksForAFreshStart() {
        play(0);
        // Playback is moved to 2000 ms before the pause so that a resume can be told apart from a
        // restart.
        player().setCurrentPosition(2000);
        send(service.getPauseAction());
        assertTrue(service.isPaused());
        assertFalse(player().isReallyPlaying());

        play(0);
        assertPlaying(0);
        // Still one player: resuming reuses the paused MediaPlayer instead of preparing a new one.
        assertEquals(1, players.size());
        assertEquals(2000, service.getCurrentPosition(), 100);

        send(service.getPauseAction());
        // With resume turned off, the same play action prepares a second player and starts again
        // at 0.
        service.setShouldResume(false);
        play(0);
        assertPlaying(0);
        assertEquals(2, players.size());
        assertEquals(0, service.getCurrentPosition(), 100);
    }

    @Test
    public void stopReleasesTheTrackAndTheForeground() {
        play(1);
        send(service.getStopAction());
        assertTrue(service.isStopped());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        assertNull(service.getCurrentItem());
        assertFalse(service.isPrepared());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void prevAndNextStopAtTheEndsUnlessRepeatingAll() {
        play(0);
        // Prev on track 0 with repeat off stays on 0 and creates no player.
        send(service.getPrevAction());
        assertPlaying(0);
        assertEquals(1, players.size());
        send(service.getNextAction());
        assertPlaying(1);
        send(service.getNextAction());
        // Next goes 1 to 2 to 3, and the last next at track 3 is ignored; the four players are one
        // per track 0 to 3.
        send(service.getNextAction());
        send(service.getNextAction());
        assertPlaying(3);
        assertEquals(4, players.size());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, next from 3 wraps to 0 and prev from 0 wraps back to 3.
        send(service.getNextAction());
        assertPlaying(0);
        send(service.getPrevAction());
        assertPlaying(3);
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        play(2);
        // Completion fired on the newest player, followed by an idle, moves from 2 to 3; a second
        // completion at the last track with repeat off stops but keeps index 3.
        player().invokeCompletionListener();
        idle();
        assertPlaying(3);
        player().invokeCompletionListener();
        idle();
        assertTrue(service.isStopped());
        assertEquals(3, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(3);
        player().invokeCompletionListener();
        idle();
        assertPlaying(3);
        // Players so far: track 2, track 3, play(3), and the replay on completion makes the
        // fourth.
        assertEquals(4, players.size());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Completion under ALL_TRACKS wraps from 3 to 0.
        player().invokeCompletionListener();
        idle();
        assertPlaying(0);
    }

    @Test
    public void anUnplayableTrackStopsWithAnError() {
        // setDataSource throws this IOException for the source of track 2, so its preparation
        // fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("not found"));
        play(2);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Downloaded Song", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // The error comes after the Stopped state, which would clear it on the screen.
        assertEquals(P + "broadcast.ERROR", broadcasts.get(broadcasts.size() - 1).getAction());

        // Clearing the list makes last("ERROR") see only the second case.
        broadcasts.clear();
        play(0);
        // An error reported by a player that was already prepared also stops the service, with a
        // message naming that track.
        player().invokeErrorListener(1, 0);
        idle();
        assertTrue(service.isStopped());
        assertEquals("Unable to play Morning Song", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void coldStartPlayLoadsTheSavedPlaylistThroughItsManager() throws Exception {
        // Saves the playlist to a file, then clears the service's playlist so the play must obtain
        // it through the manager.
        new Playlist.PlaylistLoader(playlist).write(context, "Audio515521_playlist.json");
        service.setPlaylist(null);
        Intent loadIntent = Audio515521_PlaylistManager.createLoadIntent(context, "Audio515521_playlist.json");
        send(new Intent(P + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYER_TYPE", 0)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Audio515521.PlaylistManager.")
                .putExtra(P + "extra.TITLE", "Evening Song")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, loadIntent, PendingIntent.FLAG_IMMUTABLE)));
        // With no playlist the service stays stopped and starts the manager with the load intent
        // carried in the PendingIntent.
        assertTrue(service.isStopped());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(loadIntent.getAction(), started.getAction());

        // The manager loads on its worker step and hands the playlist over.
        IntentService manager = Robolectric.buildService(Audio515521_PlaylistManager.class).create().get();
        // onHandleIntent is protected, so reflection runs it on the started intent directly
        // instead of on the IntentService worker thread.
        Method onHandleIntent = Audio515521_PlaylistManager.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, started);
        idle();
        Playlist loaded = service.getPlaylist();
        // Equal by content to the saved playlist but a new object, so it was read back from the
        // file.
        assertTrue(loaded.isSamePlaylist(playlist) && loaded != playlist);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        // The TITLE extra from the play intent becomes the now-playing text.
        assertEquals("Evening Song", service.getNowPlayingText());

        // The expansion lets the old instance go, and only that one.
        AudioService.onPlaylistExpanded(playlist);
        idle();
        assertSame(loaded, service.getPlaylist());
        // Passing the service's own current instance makes it drop the playlist; the earlier call
        // with the old instance left it unchanged.
        AudioService.onPlaylistExpanded(loaded);
        idle();
        assertNull(service.getPlaylist());
    }
}
