package com.Jalbetro.bestsongs;

/**
 * Callback for the result of fetching an audio item's stream
 */
final class Audioplayer_1588986662_f7f769d1ef_HtmlFetchResultListener implements HtmlFetchTask.ResultCallback {
	final Audioplayer_1588986662_f7f769d1ef activity;
	final AudioItem item;

	Audioplayer_1588986662_f7f769d1ef_HtmlFetchResultListener(Audioplayer_1588986662_f7f769d1ef activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Passes the loaded result on to the player together with the audio item
	 * 
	 * @param requestResult	loaded result
	 */
	@Override
	public final void onResult(LoadedResult requestResult) {
		// The audio item captured when this callback was created is passed along with the result.
		Audioplayer_1588986662_f7f769d1ef.showTrackInfo(activity, item, requestResult);
	}

	@Override
	public final void onError(String address, int code) {
		// Codes -3 and -1 both store the stream's address in lastBadHtml; any other code leaves it
		// unchanged.
		if (code == HtmlFetchTask.ERROR_BAD_PAGE || code == HtmlFetchTask.ERROR_NO_PAGE) {
			// keep the address of the stream without a usable page
			activity.lastBadHtml = address;
		}
	}
}
