package com.Jalbetro.bestsongs;

import android.content.Context;

/**
 * The app's name, for share texts.
 */
final class AppInfo {

    private AppInfo() {
    }

    /**
     * The string resource of the app's label.
     */
    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app's name from its string resource; from the label itself when there is none (0).
     */
    static String getAppName(Context context, int appNameResId) {
        return (appNameResId != 0) ? context.getString(appNameResId)
                : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
