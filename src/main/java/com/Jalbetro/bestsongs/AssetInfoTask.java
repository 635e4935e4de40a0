/*
 * Runs the base tag reader on a bundled track's opened asset in the background, reporting to
 * whichever of the two callback kinds it was built with.
 */
package com.Jalbetro.bestsongs;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of a bundled track (its opened asset).
 */
final class AssetInfoTask extends MetadataTask.TagTask<AssetFileDescriptor> {

    AssetInfoTask(MetadataTask.Callback callback) {
        super(callback, null);
    }

    AssetInfoTask(TrackInfoCallback trackInfoCallback) {
        super(null, trackInfoCallback);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        // Only the first asset given is read.
        return readTags(assets[0], null);
    }
}
