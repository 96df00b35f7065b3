/*
 * Neither method does anything, so no ad is requested, shown or resumed.
 */
package com.garmezo.topsongsselenagomez;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (not rebuilt): the screens ask it for a banner in their ad
 * container, which stays empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
    }

    public static void resume() {
    }
}
