package com.Jalbetro.bestsongs;

/**
 * Bound to one item, so a fetch result is applied to the item that was requested.
 */
final class Audioplayer_1588989520_79f893ebcc_HtmlFetchResultListener implements HtmlFetchTask.ResultCallback {
    final Audioplayer_1588989520_79f893ebcc audioplayer;
    final AudioItem item;

    Audioplayer_1588989520_79f893ebcc_HtmlFetchResultListener(Audioplayer_1588989520_79f893ebcc audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onResult(LoadedResult loadedResult) {
        Audioplayer_1588989520_79f893ebcc.showTrackInfo(this.audioplayer, this.item, loadedResult);
    }

    @Override
    public final void onError(String address, int code) {
        // only the stream addresses for codes -3 and -1 are kept
        if (code == HtmlFetchTask.ERROR_BAD_PAGE || code == HtmlFetchTask.ERROR_NO_PAGE) {
            // Each later -3 or -1 overwrites the address, while other codes keep the one before.
            this.audioplayer.lastBadHtml = address;
        }
    }
}
