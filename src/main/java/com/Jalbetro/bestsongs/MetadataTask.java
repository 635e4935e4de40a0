package com.Jalbetro.bestsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background read of a track's info: a live stream's status page (HtmlFetchTask) or the tags
 * of a bundled asset (AssetInfoTask) or a local file (FileLoadTask). The screens keep the running
 * one so they can cancel it.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the result on the main thread. LoadedResult.empty() means there was nothing to show.
     */
    interface Callback {
        void onResult(LoadedResult result);
    }

    /**
     * A read of a track's tags. A TrackInfoCallback gets them; a MetadataTask.Callback gets
     * LoadedResult.empty() instead: its screen shows the item's own title and description, since a
     * stream result has no place for tags.
     */
    abstract static class TagTask<Params> extends MetadataTask<Params, TrackInfo> {
        private final Callback callback;
        private final TrackInfoCallback trackInfoCallback;

        TagTask(Callback callback, TrackInfoCallback trackInfoCallback) {
            this.callback = callback;
            this.trackInfoCallback = trackInfoCallback;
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

    /**
     * Reads artist, album and year from the asset, or from the file at path when asset is null.
     * Null when the track can't be opened.
     */
    static TrackInfo readTags(AssetFileDescriptor asset, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (asset != null) {
                retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            } else {
                retriever.setDataSource(path);
            }
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
                if (asset != null) {
                    asset.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
