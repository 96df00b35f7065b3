/*
 * Static helpers that resolve theme attributes into colours, resource ids, and colours derived
 * from them, and that wrap a context in another theme.
 */
package com.garmezo.topsongsselenagomez;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
public final class ThemeAttrs {

    private ThemeAttrs() {
    }

    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, a reference is followed, so data holds the final colour
        // value rather than a resource id.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * The resource an attribute points at, or 0 when the theme does not set it.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to false, a reference is not followed, so data is the resource id
        // the attribute points at.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    public static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context themed) {
        TypedValue value = new TypedValue();
        themed.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true);
        // textColorPrimary resolves to a colour state list through resourceId, and only its
        // default colour is returned.
        return themed.getResources().getColorStateList(value.resourceId, themed.getTheme()).getDefaultColor();
    }

    /**
     * The active colour at the theme's disabled alpha.
     */
    public static int getInactiveColor(Context themed, int activeColor) {
        TypedValue value = new TypedValue();
        themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true);
        // Only the alpha channel is scaled. For example, alpha 255 with a disabledAlpha of 0.5
        // gives round(127.5) = 128, and the RGB stays unchanged.
        return Color.argb(Math.round(Color.alpha(activeColor) * value.getFloat()), Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }
}
