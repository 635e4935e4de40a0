package com.Jalbetro.bestsongs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Window size and theme attribute look-ups.
 */
final class ThemeUtils {

    static boolean hasWindowWidth(Context context) {
        return getWindowWidth(context) > 0;
    }

    /**
     * The window width in pixels, 0 when unknown.
     */
    static int getWindowWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The colour the context's theme gives attr, 0 when it gives none.
     */
    static int resolveColor(Context context, int attr) {
        return themeColor(context.getTheme(), attr, 0);
    }

    /**
     * The resource (such as a style) the context's theme gives attr, 0 when it gives none.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int id = values.getResourceId(0, 0);
        values.recycle();
        return id;
    }

    /**
     * The context's theme with the style themeId laid over it.
     */
    static Resources.Theme obtainTheme(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeId, true);
        return theme;
    }

    /**
     * The theme's primary text colour, for active controls.
     */
    static int getActiveColor(Resources.Theme theme) {
        return themeColor(theme, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    /**
     * The theme's secondary text colour, for inactive controls; activeColor when it has none.
     */
    static int getInactiveColor(Resources.Theme theme, int activeColor) {
        return themeColor(theme, android.R.attr.textColorSecondary, activeColor);
    }

    private static int themeColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
