/*
 * Formats playback positions for display.
 */
package com.garmezo.topsongsselenagomez;

import java.util.Locale;

public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Milliseconds as minutes and seconds, e.g. 0 gives "0:00" and 75000 "1:15".
     */
    public static String format(int ms) {
        // Integer division drops the leftover milliseconds, so 75999 gives "1:15", and minutes
        // never roll over into hours.
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
