package com.Jalbetro.bestsongs;

/**
 * Attribute sets read by the app's custom views.
 */
final class AppResources {

    static final class Styleables {
        /**
         * SlidingPanel's attributes; index 0 is its duration.
         */
        static final int[] SlidingPanel = {R.attr.duration};
    }
}
