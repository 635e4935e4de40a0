package com.Jalbetro.bestsongs;

/**
 * Passes a stream's status to the activity's track info display. On codes -1 and -3 its address is kept
 * in lastBadHtml; other codes are dropped.
 */
final class HtmlFetchResultListener implements HtmlFetchTask.ResultCallback {

    final Audioplayer_1588988106_fc4b172214 activity;
    final AudioItem item;

    HtmlFetchResultListener(Audioplayer_1588988106_fc4b172214 activity,
			    AudioItem item) {
	this.activity = activity;
	this.item = item;
    }

    @Override
    public final void onResult(LoadedResult loadedResult) {
	Audioplayer_1588988106_fc4b172214.showTrackInfo(activity, item, loadedResult);
    }

    @Override
    public final void onError(String address, int code) {
	if (code == HtmlFetchTask.ERROR_BAD_PAGE || code == HtmlFetchTask.ERROR_NO_PAGE) {
	    activity.lastBadHtml = address;
	}
    }
}
