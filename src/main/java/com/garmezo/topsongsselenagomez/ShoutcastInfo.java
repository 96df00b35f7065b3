/*
 * Holds the parsed fields of one status line. StreamInfoTask fills a fresh instance per lookup,
 * and since every field starts at 0 or "", EMPTY reads as no listeners and no title. name is
 * package-private, so only code in this package sets it.
 */
package com.garmezo.topsongsselenagomez;

/**
 * What a Shoutcast server's status page (7.html) tells about its stream.
 */
public class ShoutcastInfo {

    /**
     * A single instance, so that callers can test for failure with ==.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    /** The stream status: 0 when the source is offline. */
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String name = "";

    /**
     * The shared instance that stands for no information; callers compare with it by reference.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The title of the song on the air, or "".
     */
    public String getName() {
        return name;
    }
}
