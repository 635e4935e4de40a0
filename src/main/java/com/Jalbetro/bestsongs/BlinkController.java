package com.Jalbetro.bestsongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
final class BlinkController {

    private static final int INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starting again restarts the cycle rather than adding a second one.
     */
    void start() {
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
