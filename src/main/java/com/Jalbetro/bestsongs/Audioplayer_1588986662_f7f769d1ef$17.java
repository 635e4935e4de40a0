package com.Jalbetro.bestsongs;

/**
 * Callback used when the track info has been read
 */
final class Audioplayer_1588986662_f7f769d1ef$17 implements TrackInfoCallback {
	final Audioplayer_1588986662_f7f769d1ef this$0;
	final AudioItem val$a;

	Audioplayer_1588986662_f7f769d1ef$17(Audioplayer_1588986662_f7f769d1ef audioplayer, AudioItem audioitem) {
		this.this$0 = audioplayer;
		this.val$a = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields are set and dialog 2 is shown last, after
		// showingTrackInfo is true.
		this.this$0.removeDialog(3);
		Audioplayer_1588986662_f7f769d1ef.resetTrackInfoState(this.this$0);

		this.this$0.trackInfoTitle = this.val$a.title;
		// A null trackInfo blanks artist, album and year, so values from an earlier item are not
		// shown.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// Shoutcast info is always blank on this path.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		
		Audioplayer_1588986662_f7f769d1ef.refreshTrackInfoViews(this.this$0);
		this.this$0.showingTrackInfo = true;
		
		Audioplayer_1588986662_f7f769d1ef.prepareTrackInfoDialog(this.this$0);
		
		this.this$0.showDialog(2);
	}
}
