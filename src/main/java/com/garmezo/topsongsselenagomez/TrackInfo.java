/*
 * The fields are public and mutable, so a write to the shared EMPTY instance would show for every
 * caller.
 */
package com.garmezo.topsongsselenagomez;

/**
 * The tags of an audio file. A tag the file lacks is "".
 */
public class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo();

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";

    /**
     * The shared instance that stands for no tags.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }
}
