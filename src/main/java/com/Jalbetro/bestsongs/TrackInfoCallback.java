package com.Jalbetro.bestsongs;

/**
 * Receives a track's tags on the main thread; null when none could be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
