package com.Jalbetro.bestsongs;

/**
 * Shows the track details of the audio item without any stream info.
 */
final class Audioplayer_1588986662_f7f769d1ef$18 implements Runnable {
	final Audioplayer_1588986662_f7f769d1ef this$0;
	final AudioItem val$a;

	Audioplayer_1588986662_f7f769d1ef$18(Audioplayer_1588986662_f7f769d1ef audioplayer, AudioItem audioitem) {
		this.this$0 = audioplayer;
		this.val$a = audioitem;
	}

	@Override
	public final void run() {
		// This is the same display as a null trackInfo, except that prepareTrackInfoDialog runs before the
		// fields are set instead of after.
		this.this$0.removeDialog(3);
		Audioplayer_1588986662_f7f769d1ef.resetTrackInfoState(this.this$0);
		Audioplayer_1588986662_f7f769d1ef.prepareTrackInfoDialog(this.this$0);
		
		// Only the title and description come from the item; every other field is blanked.
		this.this$0.trackInfoTitle = this.val$a.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		
		Audioplayer_1588986662_f7f769d1ef.refreshTrackInfoViews(this.this$0);
		this.this$0.showingTrackInfo = true;
		
		this.this$0.showDialog(2);
	}
}
