/*
 * Static helpers that read colours and resource ids from theme attributes and pick a text colour
 * for a background.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;

/**
 * Colours and resources read from the current theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    static int getAttrColor(Context context, int attr) {
        // Each read takes a one-entry TypedArray, reads index 0 and recycles it. An unset
        // attribute gives the default 0, which as a colour is fully transparent.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    // 0 when the theme does not set the attribute.
    static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    // The android:background colour of a style.
    static int getBackgroundColor(Context context, int styleResId) {
        TypedArray a = context.obtainStyledAttributes(styleResId, new int[]{android.R.attr.background});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    // Black on light colours, white on dark ones.
    static int getContrastColor(int color) {
        // Weighted luma in 0..255 from the RGB channels, alpha ignored. Pure red gives
        // 255*299/1000 = 76, so white; yellow gives 225, so black.
        int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return brightness >= 128 ? Color.BLACK : Color.WHITE;
    }

    // Halfway between the two colours.
    static int getMutedColor(int background, int foreground) {
        return ColorUtils.blendARGB(background, foreground, 0.5f);
    }
}
