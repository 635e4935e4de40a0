package com.Jalbetro.bestsongs;

/**
 * What a stream server's status page (7.html) tells about a live stream.
 */
final class LoadedResult {

    private static final LoadedResult EMPTY = new LoadedResult("");

    /** Stream status: non-zero when the stream is online. */
    int status;
    int listeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private final String streamTitle;

    LoadedResult(String streamTitle) {
        this.streamTitle = streamTitle;
    }

    /**
     * The one result that stands for "nothing usable"; callers compare with ==.
     */
    static LoadedResult empty() {
        return EMPTY;
    }

    /** The stream's current song title, or "". */
    String getStreamTitle() {
        return streamTitle;
    }
}
