/*
 * Checks Playlist's index movement on its own, using four-track playlists built from the
 * Audio515521 resource arrays. One test walks advance and previous under each repeat mode; the
 * other checks that shuffling visits every track once and changes the order.
 */
package com.garmezo.topsongsselenagomez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a fresh playlist per call, so tests compare separate instances with identical
     * content.
     */
    private static Playlist screenList(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.name = "Audio515521/playlist_0";
        builder.playlistId = "com.garmezo.topsongsselenagomez.Audio515521";
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        return builder.withResources(RuntimeEnvironment.getApplication(), R.array.Audio515521_track_files, R.array.Audio515521_track_titles,
                R.array.Audio515521_track_descriptions, R.array.Audio515521_track_types).build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist off = screenList(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // A manual advance on a fresh list reports true and lands on 0; previous from 0 with
        // repeat off reports false and stays put.
        assertTrue(off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        assertFalse(off.previous());
        off.setCurrentIndex(3);
        // Completion at the last index 3 with repeat off returns false and leaves the index at 3.
        assertFalse(off.advance(Playlist.AdvanceReason.COMPLETION));
        assertEquals(3, off.getCurrentIndex());

        Playlist one = screenList(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(2);
        // ONE_TRACK repeats only on completion; a manual advance still moves from 2 to 3.
        assertTrue(one.advance(Playlist.AdvanceReason.COMPLETION));
        assertEquals(2, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, one.getCurrentIndex());

        Playlist all = screenList(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(3);
        // ALL_TRACKS wraps both ways: completion from 3 goes to 0, and previous from 0 goes back
        // to 3.
        assertTrue(all.advance(Playlist.AdvanceReason.COMPLETION));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(3, all.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceFromTheCurrentOne() {
        Playlist list = screenList(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        Playlist copy = screenList(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // Same content from separate builds, even with different shuffle modes.
        assertTrue(list.isSamePlaylist(copy) && !list.isSameInstance(copy));
        list.setCurrentIndex(1);
        list.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(list.getCurrentIndex());
        // The set rejects repeats, so reaching 4 entries before advance returns false means each
        // of the four tracks came exactly once.
        while (list.advance(Playlist.AdvanceReason.COMPLETION)) {
            assertTrue(played.add(list.getCurrentIndex()));
        }
        assertEquals(4, played.size());
        // previous still has somewhere to go at the end of the shuffled order.
        assertTrue(list.previous());
        // The current track leads the new order, so it differs from the sequential one.
        assertFalse(list.hasSameOrder(copy));
        // Two sequential builds share an order, so the difference above comes from the shuffle.
        assertTrue(copy.hasSameOrder(screenList(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF)));
    }
}
