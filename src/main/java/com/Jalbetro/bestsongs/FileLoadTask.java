package com.Jalbetro.bestsongs;

/**
 * Reads the tags of a local track (its path) and hands them to a TrackInfoCallback.
 * A MetadataTask.Callback gets LoadedResult.empty() instead, as with AssetInfoTask.
 */
final class FileLoadTask extends MetadataTask<String, TrackInfo> {

    private final MetadataTask.Callback callback;
    private final TrackInfoCallback trackInfoCallback;

    FileLoadTask(MetadataTask.Callback callback) {
        this.callback = callback;
        this.trackInfoCallback = null;
    }

    FileLoadTask(TrackInfoCallback trackInfoCallback) {
        this.callback = null;
        this.trackInfoCallback = trackInfoCallback;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        return readTags(null, paths[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (trackInfoCallback != null) {
            trackInfoCallback.onTrackInfo(trackInfo);
        } else {
            callback.onResult(LoadedResult.empty());
        }
    }
}
