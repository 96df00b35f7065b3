/*
 * Static helpers that read the theme's accent colour and the application label from a Context.
 */
package com.garmezo.topsongsselenagomez;

import android.content.Context;

public final class AppUtils {

    private AppUtils() {
    }

    public static int getAccentColor(Context context) {
        return ThemeAttrs.getAttrColor(context, R.attr.colorAccent);
    }

    /**
     * The app's label; the accent colour does not change it.
     */
    public static String getAppName(Context context, int accentColor) {
        // The label is resolved through the PackageManager of the given context.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
