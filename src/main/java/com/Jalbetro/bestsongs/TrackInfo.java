package com.Jalbetro.bestsongs;

/**
 * The tags read from a track's file. A missing tag is null.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
