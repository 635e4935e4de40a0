package com.Jalbetro.bestsongs;

/**
 * Shows the track details of the audio item without any stream info.
 */
final class Audioplayer_1588986662_f7f769d1ef_TrackInfoFallback implements Runnable {
	final Audioplayer_1588986662_f7f769d1ef activity;
	final AudioItem item;

	Audioplayer_1588986662_f7f769d1ef_TrackInfoFallback(Audioplayer_1588986662_f7f769d1ef activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// This is the same display as a null trackInfo, except that prepareTrackInfoDialog runs before the
		// fields are set instead of after.
		activity.removeDialog(3);
		Audioplayer_1588986662_f7f769d1ef.resetTrackInfoState(activity);
		Audioplayer_1588986662_f7f769d1ef.prepareTrackInfoDialog(activity);
		
		// Only the title and description come from the item; every other field is blanked.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		Audioplayer_1588986662_f7f769d1ef.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		
		activity.showDialog(2);
	}
}
