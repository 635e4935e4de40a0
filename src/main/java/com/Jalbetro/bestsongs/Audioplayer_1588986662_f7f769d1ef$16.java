package com.Jalbetro.bestsongs;

/**
 * Callback for the result of fetching an audio item's stream
 */
final class Audioplayer_1588986662_f7f769d1ef$16 implements HtmlFetchTask.ResultCallback {
	final Audioplayer_1588986662_f7f769d1ef this$0;
	final AudioItem val$a;

	Audioplayer_1588986662_f7f769d1ef$16(Audioplayer_1588986662_f7f769d1ef audioplayer, AudioItem audioitem) {
		this.this$0 = audioplayer;
		this.val$a = audioitem;
	}

	/**
	 * Passes the loaded result on to the player together with the audio item
	 * 
	 * @param requestResult	loaded result
	 */
	@Override
	public final void onResult(LoadedResult requestResult) {
		// The audio item captured when this callback was created is passed along with the result.
		Audioplayer_1588986662_f7f769d1ef.showTrackInfo(this.this$0, this.val$a, requestResult);
	}

	@Override
	public final void onError(String html, int iStreamType) {
		// Codes -3 and -1 both store the stream's address in lastBadHtml; any other code leaves it
		// unchanged.
		if (iStreamType == -3) {
			// keep the address of the stream without a usable page
			this.this$0.lastBadHtml = html;
		}
		
		else if (iStreamType == -1) {
			// keep the address of the stream without a usable page
			this.this$0.lastBadHtml = html;
		}
	}
}
