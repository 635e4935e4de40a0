package com.Jalbetro.bestsongs;

import android.content.Context;

/**
 * The app's name, for share texts.
 */
final class AppInfo {

    /**
     * The string resource of the app's label.
     */
    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int appNameResId) {
        return context.getString(appNameResId);
    }
}
