/*
 * Resolves theme attributes into resource ids and colours, and derives readable text and muted
 * accent colours from a background by plain RGB arithmetic. All methods are static and keep no
 * state.
 */
package com.dalrinor.tompi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours read from the app's themes.
 */
public class ThemeUtils {

    /**
     * The resource that a theme attribute points at, or 0 when the theme lacks it.
     */
    public static int getAttrResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        // With resolveRefs false, resolution stops at the first reference, so data holds the
        // referenced resource id rather than its value; an attribute holding a literal value
        // returns 0.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /**
     * The colour that a theme attribute holds; 0 when the theme lacks it.
     */
    public static int getAttrColor(Context context, int attr) {
        final TypedValue value = new TypedValue();
        // With references followed, resourceId is set when the chain ends at a resource such as a
        // colour state list, and getColor reads its default colour; otherwise data holds the
        // inline colour. A theme colour of transparent black also returns 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
        }
        return 0;
    }

    /**
     * The background colour of a theme resource, white when it sets none.
     */
    public static int getBackgroundColor(Context context, int themeResId) {
        final TypedArray array = context.obtainStyledAttributes(themeResId, new int[] {android.R.attr.colorBackground});
        // Color.WHITE covers a theme that has no colorBackground.
        final int color = array.getColor(0, Color.WHITE);
        // The TypedArray is recycled, as the API requires, only after the colour has been read
        // from it.
        array.recycle();
        return color;
    }

    /**
     * A colour that reads well on the given background: near white on a dark one, near black on a
     * light one.
     */
    public static int getForegroundColor(int background) {
        // Takes a weighted sum of the channels, scaled to 0..1. Example: background 0xFF202020
        // gives 0.299*32 + 0.587*32 + 0.114*32 = 32, and 32/255 = 0.125, which is below 0.5, so
        // the result is 0xDFFFFFFF.
        final double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background)
                + 0.114 * Color.blue(background)) / 255;
        // Both results have an alpha byte below 0xFF, so they are slightly translucent.
        return luminance < 0.5 ? 0xDFFFFFFF : 0xDE000000;
    }

    /**
     * The foreground halfway to the background, for controls that are switched off.
     */
    public static int getAccentColor(int background, int foreground) {
        // Each channel is averaged with integer division, so white and black give 127, 127, 127.
        // The result is always opaque and ignores the inputs' alpha.
        return Color.rgb((Color.red(background) + Color.red(foreground)) / 2,
                (Color.green(background) + Color.green(foreground)) / 2,
                (Color.blue(background) + Color.blue(foreground)) / 2);
    }

    /**
     * The context seen through a theme overlay.
     */
    public static Context wrap(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, or the fallback when it sets none.
     */
    public static int getSecondaryColor(Context context, int fallback) {
        final int color = getAttrColor(context, android.R.attr.textColorSecondary);
        // A 0 from getAttrColor counts as absent, so a theme colour of exactly 0 also yields the
        // fallback.
        return color != 0 ? color : fallback;
    }
}
