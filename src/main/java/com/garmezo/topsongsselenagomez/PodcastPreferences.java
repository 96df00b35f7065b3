/*
 * A static-only holder for player settings: the private constructor blocks instances, and the
 * context argument is never read.
 */
package com.garmezo.topsongsselenagomez;

import android.content.Context;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The player type the screens use; STREAM is the only one.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
