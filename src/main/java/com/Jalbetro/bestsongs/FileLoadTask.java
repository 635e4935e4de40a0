package com.Jalbetro.bestsongs;

/**
 * Reads the tags of a local track (its path).
 */
final class FileLoadTask extends MetadataTask.TagTask<String> {

    FileLoadTask(MetadataTask.Callback callback) {
        super(callback, null);
    }

    FileLoadTask(TrackInfoCallback trackInfoCallback) {
        super(null, trackInfoCallback);
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        return readTags(null, paths[0]);
    }
}
