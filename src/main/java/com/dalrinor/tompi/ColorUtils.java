/*
 * Looks up the theme's accent colour and formats colours as hex names.
 */
package com.dalrinor.tompi;

import java.util.Locale;

import android.content.Context;

/**
 * Colour helpers.
 */
public class ColorUtils {

    /**
     * The theme's accent colour.
     */
    public static int getDefaultColor(Context context) {
        return ThemeUtils.getAttrColor(context, android.R.attr.colorAccent);
    }

    /**
     * The colour written as #RRGGBB.
     */
    public static String getColorName(Context context, int color) {
        // The mask drops alpha and %06X pads, so 0xFF0000FF gives #0000FF.
        return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
    }
}
