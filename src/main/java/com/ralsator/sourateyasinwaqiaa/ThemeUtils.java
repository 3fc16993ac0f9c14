/*
 * Small static helpers that read a theme attribute's resource id and the primary text colour of a
 * style.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads theme attributes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource the theme attribute points to, 0 when unset. */
    static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * Returns a TypedArray with the style's textColorPrimary at index 0. Pass it to getTextColor,
     * which recycles it, and do not use it afterwards.
     */
    static TypedArray getColorScheme(Context context, int styleRes) {
        return context.obtainStyledAttributes(styleRes, new int[] {android.R.attr.textColorPrimary});
    }

    /** The colour at index 0, 0xDFFFFFFF when absent; recycles the array. */
    static int getTextColor(TypedArray scheme) {
        int color = scheme.getColor(0, 0xDFFFFFFF);
        scheme.recycle();
        return color;
    }
}
