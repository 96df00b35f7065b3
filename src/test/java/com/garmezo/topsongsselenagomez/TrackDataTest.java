/*
 * Checks under Robolectric that each screen's four track arrays line up. They must have the same
 * length and a known type for every track. For asset tracks, the file must also open from that
 * screen's asset folder and be longer than a bare header.
 */
package com.garmezo.topsongsselenagomez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackDataTest {

    @Test
    public void eachScreensArraysDescribeTracksThatOpen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Each row holds one screen's files, titles, descriptions and types arrays. The loop reads
        // index 0 as files and index 3 as types, so the order within a row matters.
        int[][] screens = {
                {R.array.Audio515521_track_files, R.array.Audio515521_track_titles, R.array.Audio515521_track_descriptions, R.array.Audio515521_track_types},
                {R.array.Audio515853_track_files, R.array.Audio515853_track_titles, R.array.Audio515853_track_descriptions, R.array.Audio515853_track_types},
                {R.array.Audio515862_track_files, R.array.Audio515862_track_titles, R.array.Audio515862_track_descriptions, R.array.Audio515862_track_types},
                {R.array.Audio515866_track_files, R.array.Audio515866_track_titles, R.array.Audio515866_track_descriptions, R.array.Audio515866_track_types}};
        // Asset folders are matched to the rows of screens by index, so a new screen needs its
        // folder at the same position.
        String[] folders = {"Audio515521/playlist_0", "Audio515853/playlist_1", "Audio515862/playlist_3", "Audio515866/playlist_2"};
        List<String> types = Arrays.asList("asset", "url", "stream", "podcast");
        for (int s = 0; s < screens.length; s++) {
            String[] files = context.getResources().getStringArray(screens[s][0]);
            // This includes the files array itself, so a title, description or type missing for
            // any track fails here.
            for (int array : screens[s]) {
                assertEquals(files.length, context.getResources().getStringArray(array).length);
            }
            String[] trackTypes = context.getResources().getStringArray(screens[s][3]);
            for (int i = 0; i < files.length; i++) {
                // The rejected type string becomes the assertion message. Tracks of type url,
                // stream and podcast are only checked for a known type.
                assertTrue(trackTypes[i], types.contains(trackTypes[i]));
                if (trackTypes[i].equals("asset")) {
                    // openFd needs the asset stored uncompressed
                    try (AssetFileDescriptor asset = context.getAssets().openFd(folders[s] + "/" + files[i])) {
                        // 44 bytes is the size of a plain WAV header, like the one StubServer
                        // writes, so a longer asset holds sample data after it.
                        assertTrue(asset.getLength() > 44);
                    }
                }
            }
        }
    }
}
