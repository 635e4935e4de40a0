package com.Jalbetro.bestsongs;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of a bundled track (its opened asset) and hands them to a TrackInfoCallback.
 * A MetadataTask.Callback gets LoadedResult.empty() instead: its screen shows the item's own
 * title and description, since a stream result has no place for tags.
 */
final class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    private final MetadataTask.Callback callback;
    private final TrackInfoCallback trackInfoCallback;

    AssetInfoTask(MetadataTask.Callback callback) {
        this.callback = callback;
        this.trackInfoCallback = null;
    }

    AssetInfoTask(TrackInfoCallback trackInfoCallback) {
        this.callback = null;
        this.trackInfoCallback = trackInfoCallback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        return readTags(assets[0], null);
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
